/*
 * Maps a version string from a manifest to a VersionInfo with a MANIFEST source. The location
 * becomes null when absent.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Function;
import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.VersionSource;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.VersionSourceType;

final class ManifestVersionFunction implements Function<String, VersionInfo> {

  private final Optional<String> location;

  private ManifestVersionFunction(Optional<String> location) {
    this.location = location;
  }

  @Override
  public VersionInfo apply(String version) {
    return new VersionInfo(
        new VersionSource(VersionSourceType.MANIFEST, location.orNull()),
        version);
  }

  public static Function<String,VersionInfo> of(Optional<String> location) {
    return new ManifestVersionFunction(location);
  }
}
