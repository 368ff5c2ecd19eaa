/*
 * Turns an artifact checksum into a BuildInfo whose source is ARTIFACT_CHECKSUM, keyed by the app
 * source's key. Its priority is the resolver's searchLimit (50 or 25). AppVersionResolver applies
 * it through Optional.transform, so an absent checksum yields no build.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Function;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.BuildSource;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.BuildSourceType;

final class ArtifactChecksumFunction implements Function<String, BuildInfo> {

  private final AppVersionResolver resolver;
  private final AppDescriptor appSource;

  private ArtifactChecksumFunction(AppVersionResolver resolver, AppDescriptor appSource) {
    this.resolver = resolver;
    this.appSource = appSource;
  }

  @Override
  public BuildInfo apply(String version) {
    // The parameter holds the checksum string, which becomes the build value.
    return new BuildInfo(
        new BuildSource(BuildSourceType.ARTIFACT_CHECKSUM, appSource.getAppSource().key),
        version,
        resolver.searchLimit);
  }

  public static Function<String,BuildInfo> create(AppVersionResolver resolver, AppDescriptor appSource) {
    return new ArtifactChecksumFunction(resolver, appSource);
  }
}
