package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.com.google.common.base.Stopwatch;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.BuildSourceType;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.VersionSourceType;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;

public class AppVersionResolver {

  private static final Logger LOG = LoggerFactory.getLogger("App Version");

  private final ManifestReader manifestReader;
  private final AppDescriptor appSource;

  final int searchLimit;

  public AppVersionResolver(ManifestReader manifestReader, AppDescriptor appSource) {
    this.manifestReader = manifestReader;
    this.appSource = appSource;
    this.searchLimit = appSource.isArchiveBased() ? 50 : 25;
  }

  /**
   * Searches version and build information for the app.
   * Starts with the given manifest info, continues with the manifests of the class loader and in the end considers the artifact checksum.
   * The checksum is only computed if a version was found or if the searchLimit is higher than the buildPriority.
   *
   * @param manifestInfo
   *        the already available manifest info
   * @param searchVersion
   *        whether or not to find a version
   * @param searchBuild
   *        whether or not to find a build
   * @param buildPriority
   *        the priority of an already known build
   */
  public VersionSearchResult resolve(ManifestAppInfo manifestInfo, boolean searchVersion, boolean searchBuild, int buildPriority) {

    Optional<VersionInfo> versionOptional = Optional.absent();
    Optional<BuildInfo> buildOptional = Optional.absent();

    ManifestAppInfo foundManifest = manifestInfo;

    // The app source that was used to find the result.
    // It is used to compute the checksum if no build was found.
    AppDescriptor resultSource = this.appSource;

    // Version requested is not in the manifest, look in the classloader
    if (searchVersion) {
      versionOptional = foundManifest.versionInfo;
      if (!versionOptional.isPresent()) {
        VersionSearchResult stage2 = searchClassLoaders(this.appSource.getLoaderRef(), searchVersion, searchBuild);
        if (stage2.hasAnyVersionInfo()) {
          versionOptional = stage2.versionOptional;
          foundManifest = stage2.manifestInfo;
          resultSource = ClassPathApp.fromManifest(this.appSource.getLoaderRef(), foundManifest.source.get());
          LOG.info("Found version/build from classloader search.");
        }
      }
    }

    if (searchBuild) {
      buildOptional = foundManifest.buildInfo;
      if (!buildOptional.isPresent() && !searchVersion) {
        VersionSearchResult stage2 = searchClassLoaders(this.appSource.getLoaderRef(), searchVersion, searchBuild);
        buildOptional = stage2.buildOptional;
      }

      // Version is present or the current buildPriority was low, must compute checksum
      if (!buildOptional.isPresent() && (versionOptional.isPresent() || searchLimit > buildPriority)) {
        buildOptional = computeBuildChecksum(resultSource);
      }
    }

    // Neither version nor build present
    if (!versionOptional.isPresent() && !buildOptional.isPresent()) {
      return VersionSearchResult.EMPTY;
    }

    if (versionOptional.isPresent()) {
      VersionInfo version = versionOptional.get();
      LOG.info("In {}, found version '{}' from {} (Resource: {})",
          appSource.describe(), version.value, describeVersionSource(version.source.type), version.source.url);
    }
    if (buildOptional.isPresent()) {
      BuildInfo build = buildOptional.get();
      LOG.info("In {}, found build '{}' from {} (Resource: {})",
          appSource.describe(), build.value, describeBuildSource(build.source.type), build.source.url);
    }

    return new VersionSearchResult(versionOptional, buildOptional, foundManifest);
  }

  /**
   * Search class loaders for {@code META-INF/MANIFEST.MF} files and return the first one that has a requested version or build defined
   */
  private VersionSearchResult searchClassLoaders(WeakClassLoader loaderRef, boolean searchVersion, boolean searchChecksum) {
    VersionSearchResult result = VersionSearchResult.EMPTY;
    Stopwatch stopWatch = Stopwatch.createStarted();
    Enumeration<URL> manifestFiles;
    try {
      manifestFiles = loaderRef.getResources("META-INF/MANIFEST.MF");
    } catch (IOException e) {
      LOG.error("Error finding manifests.", e);
      return VersionSearchResult.EMPTY;
    }

    while (manifestFiles.hasMoreElements()) {
      ManifestAppInfo manifest = manifestReader.getManifest(manifestFiles.nextElement());
      Optional<VersionInfo> versionOpt = searchVersion ? manifest.versionInfo : Optional.<VersionInfo>absent();
      Optional<BuildInfo> buildOpt = searchChecksum ? manifest.buildInfo : Optional.<BuildInfo>absent();
      if (versionOpt.isPresent() || buildOpt.isPresent()) {
        result = new VersionSearchResult(versionOpt, buildOpt, manifest);
        break;
      }
    }

    LOG.debug("Searching for app version in class loader '" + loaderRef + "' took " + stopWatch.elapsed(TimeUnit.MILLISECONDS) + " ms");
    return result;
  }

  /**
   * Compute a checksum of the application.
   */
  private Optional<BuildInfo> computeBuildChecksum(AppDescriptor appDescriptor) {
    try {
      Optional<String> hash = appDescriptor.computeChecksum();
      return hash.transform( ArtifactChecksumFunction.create(this, appDescriptor));
    } catch (Exception e) {
      LOG.error("Error computing checksum for " + appDescriptor.describe(), e);
      return Optional.absent();
    }
  }

  public static String describeBuildSource(BuildSourceType type) {
    switch(type) {
    case AGENT_CONFIG:
      return "Agent Configuration (-Dqrebel.app.build=...)";
    case MANIFEST:
      return "QRebel-App-Build in META-INF/MANIFEST.MF";
    case ARTIFACT_CHECKSUM:
      return "Artifact checksum";
    }
    return "Unknown build source";
  }

  public static String describeVersionSource(VersionSourceType type) {
    switch(type) {
    case AGENT_CONFIG:
      return "Agent Configuration (-Dqrebel.app.version=...)";
    case MANIFEST:
      return "QRebel-App-Version in META-INF/MANIFEST.MF";
    }
    return "Unknown version source";
  }
}
