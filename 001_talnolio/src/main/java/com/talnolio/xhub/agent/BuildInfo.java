package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.server.protocol.discovery.BuildSource;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.BuildSourceType;

public class BuildInfo {
  public final BuildSource source;
  public final String sourceName;
  public final int priority;

  public BuildInfo(final BuildSource source, final String sourceName, final int priority) {
    this.source = source;
    this.sourceName = sourceName;
    this.priority = priority;
  }

  /**
   * True only when the build was identified by an artifact checksum. source must not be null.
   */
  public boolean isArtifactChecksum() {
    return BuildSourceType.ARTIFACT_CHECKSUM == source.type;
  }
}
