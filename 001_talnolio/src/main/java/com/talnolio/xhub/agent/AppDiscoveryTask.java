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

/**
 * Discovery that falls back to the configured catch-all application name and source.
 */
public class AppDiscoveryTask extends AppInfoDiscovery {

  final Pair<String, AppNameSource> nameAndSource;

  private final Future<Supplier<AppInfo>> appInfoFuture;

  public AppDiscoveryTask(AgentConfig config, XRebelExecutorService executor, MetricsReporter metrics2) {
    super(config, executor, metrics2);

    AppInfo appInfo = config.appInfo;

    // This name and source are used when the request's application has no preferred name.
    nameAndSource = Pair.of(config.catchallAppName, (AppNameSource) DiscoverySources.catchAllSource);
    // The discoverAll result is built once, here, as an already completed future. It merges the
    // catch-all identity into config.appInfo.
    appInfoFuture = Futures.<Supplier<AppInfo>>immediateFuture(
      Suppliers.ofInstance(AppIdentity.mergeInto(Optional.of(AppIdentity.fromName(config.catchallAppName)), appInfo)));
  }

  @Override
  public java.util.concurrent.Future<Supplier<AppInfo>> discover(AgentRequest req) {
    // Discovery runs on the agent executor, so callers get a Future rather than the result.
    return executor.getExecutor().submit(DeferredCall.of(this, req));
  }

  @Override
  public Future<Supplier<AppInfo>> discoverAll() {
    return appInfoFuture;
  }

  // Runs the discovery for a single request; returns null when no application matches.
  static Supplier<AppInfo> discoverNow(AppDiscoveryTask task, AgentRequest request) throws Exception {
    // The request's own preferred name wins over the catch-all pair.
    Pair<String, AppNameSource> naming = request.application.preferredName().or(task.nameAndSource);
    Optional<DiscoveredApp> match = task.match(request.application, task.catalog.snapshot());
    if (match.isPresent()) {
      DiscoveredApp app = task.catalog.register(match.get());
      AppInfo info = task.toAppInfo(app, naming.left);
      // The event is reported before the supplier is returned. Details are collected only when
      // app.hasDetails().
      task.metrics.report(new AppDiscoveredEvent(
        new AppInfoMetrics(info.id, info.name, info.version, info.build),
        new AppDiscovery(request.application.location(), naming.right, request.details.orNull(), app.source.describe(), null),
        app.hasDetails() ? task.collectDetails(request, app) : null));
      log.info("Discovered app {} ({})", naming.left, naming.right.type);
      return Suppliers.ofInstance(info);
    }
    return null;
  }

}
