/*
 * Base class for working out an application's version and build. The constructor seeds
 * `versionAndBuild` from the version and build in the agent configuration. Subclasses implement
 * the two asynchronous `discover` methods. They can call `findAppSource` to read a candidate's
 * `MANIFEST.MF` and resolve version and build from it. `buildAppInfo` and `buildVersionDiscovery`
 * then turn a `VersionSearchResult` into the protocol objects that are reported.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.com.google.common.base.Supplier;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xhub.agent.bundled.protocol.AppInfo;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.VersionDiscovery;
import com.talnolio.xrebel.XRebelExecutorService;

import java.net.MalformedURLException;
import java.util.concurrent.Future;
import java.util.jar.JarFile;

public abstract class AppInfoDiscovery {

  protected static final Logger log = LoggerFactory.getLogger("App Info Discovery");

  protected final ManifestReader appInfoParser = new ManifestReader();

  protected final XRebelExecutorService executor;
  protected final MetricsReporter metrics;

  /**
   * Holds whatever the agent configuration supplied; each absent part here is what `findAppSource`
   * asks the resolver to look for.
   */
  protected final VersionSearchResult versionAndBuild;

  protected AppInfoDiscovery(AgentConfig config, XRebelExecutorService executor, MetricsReporter metrics) {
    this.executor = executor;
    this.metrics = metrics;

    AppInfo appInfo = config.appInfo;
    // Each configured value that is null becomes an absent Optional, so a configuration with only
    // a version yields a present version, an absent build and the empty manifest info.
    versionAndBuild =
        new VersionSearchResult(
            Optional.fromNullable(appInfo.version).transform(version -> new VersionInfo(DiscoverySources.agentConfigVersionSource, version)),
            Optional.fromNullable(appInfo.build).transform(build -> new BuildInfo(DiscoverySources.agentConfigBuildSource, build, 75)),
            ManifestAppInfo.EMPTY
        );
  }

  public abstract Future<Supplier<AppInfo>> discover(SourceKey request);

  public abstract Future<Supplier<AppInfo>> discoverAll();

  /**
   * Returns absent when the manifest marks the candidate as an excluded bundle, so callers skip
   * that source; otherwise it returns the resolver's result.
   */
  protected Optional<VersionSearchResult> findAppSource(AppDescriptor appDescriptor, int depth) {
    AppVersionResolver resolver = new AppVersionResolver(appInfoParser, appDescriptor);
    ManifestAppInfo manifestInfo = readManifest(appDescriptor);
    if (BundleFilter.isExcludedBundle(manifestInfo.attributes)) {
      log.info("Ignored false positive app source with manifest URL {}.", manifestInfo.source.get());
      return Optional.absent();
    }
    // The two flags are true only for parts the configuration left absent: a configured version
    // with no build passes false, true.
    return Optional.of(resolver.resolve(manifestInfo, !versionAndBuild.versionOptional.isPresent(), !versionAndBuild.buildOptional.isPresent(), depth));
  }

  /**
   * Never returns null: a descriptor without a manifest URL, or a malformed one, yields
   * `ManifestAppInfo.EMPTY`.
   */
  private ManifestAppInfo readManifest(AppDescriptor appDescriptor) {
    try {
      return appDescriptor
          .resolveUrl(JarFile.MANIFEST_NAME)
          .transform(appInfoParser::getManifest)
          .or(ManifestAppInfo.EMPTY);
    } catch (MalformedURLException e) {
      log.error("Invalid MANIFEST.MF url", e);
      return ManifestAppInfo.EMPTY;
    }
  }

  /**
   * The id is always left null, version and build are null when absent, and the checksum flag
   * falls back to false when there is no build.
   */
  protected AppInfo buildAppInfo(VersionSearchResult result, String name) {
    return new AppInfo(
        null,
        name,
        result.versionOptional.transform(version -> version.value).orNull(),
        result.buildOptional.transform(build -> build.value).orNull(),
        result.buildOptional.transform(BuildInfo::isArtifactChecksum).or(false)
    );
  }

  /**
   * Each source is null when its value was not found; the manifest attributes are sent as a map
   * alongside the request's app source and display name.
   */
  protected VersionDiscovery buildVersionDiscovery(SourceKey request, VersionSearchResult result) {
    return new VersionDiscovery(
        result.versionOptional.transform(version -> version.source).orNull(),
        result.buildOptional.transform(build -> build.source).orNull(),
        request.descriptor.getAppSource(),
        request.displayName.orNull(),
        result.manifestInfo.toMap(),
        null
    );
  }
}
