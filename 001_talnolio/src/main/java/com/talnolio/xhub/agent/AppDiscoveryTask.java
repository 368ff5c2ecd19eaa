/*
 * Works out which application the agent is running in and reports what it finds. The constructor
 * builds a fallback identity from the configured catch-all name, merged into the configured
 * `AppInfo`, and stores it in a future that is already complete; `discoverAll` returns that
 * future. `discover` submits a `DeferredCall` built from this task and the request to the shared
 * executor. `discoverNow` takes the name from the request's descriptor, or else the catch-all
 * pair, and looks for a matching source. On a match it merges in version and build data, builds
 * the `AppInfo`, schedules metrics and returns the info wrapped in a supplier.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.com.google.common.base.Supplier;
import com.talnolio.xhub.agent.bundled.com.google.common.base.Suppliers;
import com.talnolio.xhub.agent.bundled.com.google.common.util.concurrent.Futures;
import com.talnolio.xhub.agent.bundled.protocol.AppInfo;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.AppDiscovery;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.AppNameSource;
import com.talnolio.xhub.agent.bundled.server.protocol.runinfo.AppInfoMetrics;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.util.tuple.Pair;

import java.util.concurrent.Future;

public class AppDiscoveryTask extends AppInfoDiscovery {

  /**
   * Catch-all name paired with the catch-all source; `discoverNow` falls back to it when the
   * request's descriptor has no application name.
   */
  final Pair<String, AppNameSource> nameAndSource;

  /**
   * Completed in the constructor, so `discoverAll` never waits and never uses the executor.
   */
  private final Future<Supplier<AppInfo>> appInfoFuture;

  public AppDiscoveryTask(AgentConfig config, XRebelExecutorService executor, MetricsReporter metrics2) {
    super(config, executor, metrics2);

    AppInfo appInfo = config.appInfo;

    nameAndSource = Pair.of(config.catchallAppName, (AppNameSource) DiscoverySources.catchAllSource);
    appInfoFuture = Futures.<Supplier<AppInfo>>immediateFuture(
      Suppliers.ofInstance(AppIdentity.mergeInto(Optional.of(AppIdentity.fromName(config.catchallAppName)), appInfo)));
  }

  @Override
  public java.util.concurrent.Future<Supplier<AppInfo>> discover(SourceKey req) {
    // The caller gets the executor's future for this request, not the precomputed `appInfoFuture`.
    return executor.getExecutor().submit(DeferredCall.of(this, req));
  }

  @Override
  public Future<Supplier<AppInfo>> discoverAll() {
    return appInfoFuture;
  }

  // Runs the discovery for a single request; returns null when no application matches.
  static Supplier<AppInfo> discoverNow(AppDiscoveryTask task, SourceKey request) throws Exception {
    // `or` keeps the descriptor's own name and source when it has them; otherwise it uses the
    // catch-all pair, so `naming` is never absent here.
    Pair<String, AppNameSource> naming = request.descriptor.getAppName().or(task.nameAndSource);
    Optional<VersionSearchResult> match = task.findAppSource(request.descriptor, 0);
    if (match.isPresent()) {
      // The match is merged with the task's `versionAndBuild`; the merged result supplies both the
      // built `AppInfo` and the manifest map sent with the event.
      VersionSearchResult app = task.versionAndBuild.merge(match.get());
      AppInfo info = task.buildAppInfo(app, naming.left);
      // The event is reported before the supplier is returned. Version details are sent only when
      // a version or build was found.
      task.metrics.scheduleAppMetrics(new AppDiscoveryData(
        new AppInfoMetrics(info.id, info.name, info.version, info.build),
        new AppDiscovery(request.descriptor.getAppSource(), naming.right, request.displayName.orNull(), app.manifestInfo.toMap(), null),
        app.hasAnyVersionInfo() ? task.buildVersionDiscovery(request, app) : null));
      log.info("Discovered app {} ({})", naming.left, naming.right.type);
      return Suppliers.ofInstance(info);
    }
    // No match gives null, not an empty supplier, so callers must check for null.
    return null;
  }

}
