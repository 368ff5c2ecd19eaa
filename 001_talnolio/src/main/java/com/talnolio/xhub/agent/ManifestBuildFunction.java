/*
 * Maps a build string from a manifest to a BuildInfo with a MANIFEST source and a fixed priority
 * of 75. The location becomes null when absent.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Function;
import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.BuildSource;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.BuildSourceType;

final class ManifestBuildFunction implements Function<String, BuildInfo> {

  private final Optional<String> location;

  private ManifestBuildFunction(Optional<String> location) {
    this.location = location;
  }

  @Override
  public BuildInfo apply(String version) {
    // 75 exceeds the artifact-checksum priority of 50 or 25, so VersionSearchResult.merge prefers
    // a manifest build.
    return new BuildInfo(
        new BuildSource(BuildSourceType.MANIFEST, location.orNull()),
        version,
        75);
  }

  public static Function<String,BuildInfo> of(Optional<String> location) {
    return new ManifestBuildFunction(location);
  }
}
