/*
 * Immutable record of one discovered build value, the source it came from and an integer priority.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.server.protocol.discovery.BuildSource;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.BuildSourceType;

public class BuildInfo {
  public final BuildSource source;
  public final String value;
  public final int priority;

  public BuildInfo(final BuildSource source, final String value, final int priority) {
    this.source = source;
    this.value = value;
    this.priority = priority;
  }

  public boolean isArtifactChecksum() {
    // True only when the source's type is the ARTIFACT_CHECKSUM constant.
    return BuildSourceType.ARTIFACT_CHECKSUM == source.type;
  }
}
