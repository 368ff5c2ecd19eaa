/*
 * Supplies application info and runs version discovery until a build with high enough priority is
 * found. discover submits a search task to the executor while shouldDiscover holds; otherwise it
 * returns a completed future holding the current supplier. A search takes the lock and rechecks,
 * then asks findAppSource for a result, passing the current build priority. An accepted result is
 * merged into the base version info, rebuilds appInfo and schedules version metrics. appInfo and
 * currentVersion are volatile, so readers outside the lock see the latest values.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.com.google.common.base.Supplier;
import com.talnolio.xhub.agent.bundled.com.google.common.util.concurrent.Futures;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xhub.agent.bundled.protocol.AppInfo;
import com.talnolio.xhub.agent.bundled.server.protocol.runinfo.AppInfoMetrics;
import com.talnolio.xrebel.XRebelExecutorService;

import java.util.concurrent.Future;

public class VersionDiscoveringProvider extends AppInfoDiscovery {
  protected static final Logger log2 = LoggerFactory.getLogger(VersionDiscoveringProvider.class);
  /**
   * Serializes searches so that two concurrent requests cannot both search and overwrite each
   * other's results.
   */
  final Object lock = new Object();
  volatile AppInfo appInfo;
  private final OptionalSupplier appInfoSource;
  volatile VersionSearchResult currentVersion;

  public VersionDiscoveringProvider(AgentConfig agentConfig,
      XRebelExecutorService executor,
      MetricsReporter metrics,
      OptionalSupplier appInfo) {
    super(agentConfig, executor, metrics);
    this.appInfo = agentConfig.appInfo;
    this.appInfoSource = appInfo;
    // Discovery starts from the inherited versionAndBuild.
    this.currentVersion = super.versionAndBuild;
  }

  @Override
  public Future<Supplier<AppInfo>> discover(SourceKey agentRequest) {
    if (shouldDiscover()) {
      return executor.getExecutor().submit(ResourceCallable.create(this, agentRequest));
    } else {
      return Futures.<Supplier<AppInfo>>immediateFuture(getSupplier());
    }
  }

  /**
   * True while no version information is known or the build priority is below 75; once a merged
   * result reaches 75 or more, discover stops submitting searches.
   */
  final boolean shouldDiscover() {
    return !currentVersion.hasAnyVersionInfo()
      || currentVersion.getBuildPriority() < 75;
  }

  @Override
  public Future<Supplier<AppInfo>> discoverAll() {
    // Never searches; always returns the current state at once.
    return Futures.<Supplier<AppInfo>>immediateFuture(getSupplier());
  }

  // fills in the application info from the supplier while no name is known
  final AppInfo resolveAppInfo() {
    // Once a name is set, the supplier is no longer consulted; the merged result is written back
    // to the field.
    AppInfo appInfo = this.appInfo;
    if (appInfo.name == null) {
      Optional<AppIdentity> suppliedAppInfo = appInfoSource.get();
      this.appInfo = AppIdentity.mergeInto(suppliedAppInfo, appInfo);
    }
    return this.appInfo;
  }

  final Supplier<AppInfo> getSupplier() {
    return ContextSupplier.create(this);
  }

  // runs on the executor; the check is repeated under the lock before searching
  static Supplier<AppInfo> discoverVersion(VersionDiscoveringProvider provider, SourceKey agentRequest) throws Exception {
    // The unlocked check lets callers skip the lock once discovery is finished; the recheck under
    // the lock drops searches made unnecessary by a concurrent one.
    if (provider.shouldDiscover()) {
      synchronized (provider.lock) {
        if (provider.shouldDiscover()) {
          Optional<VersionSearchResult> found = provider.findAppSource(agentRequest.descriptor, provider.currentVersion.getBuildPriority());
          if (found.isPresent()) {
            VersionSearchResult result = found.get();
            // A result without a version is accepted only if its build priority exceeds the
            // current one: at current priority 50, such a result at 50 is only logged, while one
            // at 60 is merged.
            if (!result.versionOptional.isPresent() && result.getBuildPriority() <= provider.currentVersion.getBuildPriority()) {
              log2.info("Version was not found and build didn't have greater priority than previous build.");
            } else {
              // Merges into the inherited base versionAndBuild, not into currentVersion.
              VersionSearchResult merged = provider.versionAndBuild.merge(result);
              // resolveAppInfo runs first, so the rebuilt info carries a name from the supplier
              // when the configuration has none.
              provider.appInfo = provider.buildAppInfo(merged, provider.resolveAppInfo().name);
              provider.currentVersion = merged;
              provider.metrics.scheduleVersionMetrics(new VersionDiscoveryData(new AppInfoMetrics(null, provider.appInfo.name, provider.appInfo.version, provider.appInfo.build),
                  provider.buildVersionDiscovery(agentRequest, merged)));
              if (provider.shouldDiscover()) {
                log2.info("Further version discovery is possible until finding QRebel specific version configuration.");
              } else {
                log2.info("Further version discovery is disabled because QRebel specific version configuration was found.");
              }
            }
          }
        }
      }
    }
    // A supplier is returned whether or not anything changed.
    return provider.getSupplier();
  }

}
