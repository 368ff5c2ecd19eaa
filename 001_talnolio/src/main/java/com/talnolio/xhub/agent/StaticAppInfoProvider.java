/*
 * Serves a fixed AppInfo given at construction. The metrics, a completed future of a supplier, the
 * app identity and the info itself are each built once in the constructor and returned unchanged,
 * whatever source info is passed. Discovery data is the only value built on each call: it pairs
 * the stored metrics with a VersionDiscovery that names the agent-config version and build sources
 * and leaves the rest null.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.com.google.common.base.Supplier;
import com.talnolio.xhub.agent.bundled.com.google.common.base.Suppliers;
import com.talnolio.xhub.agent.bundled.com.google.common.util.concurrent.Futures;
import com.talnolio.xhub.agent.bundled.protocol.AppInfo;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.VersionDiscovery;
import com.talnolio.xhub.agent.bundled.server.protocol.runinfo.AppInfoMetrics;
import com.talnolio.xrebel.sdk.appsourceinfo.AppSourceInfo;

import java.util.concurrent.Future;

/**
 * Maintains appInfo obtained during the constructor call.
 */
public class StaticAppInfoProvider implements AgentRuntime {

  private final AppInfoMetrics metrics;
  private final Future<Supplier<AppInfo>> infoFuture;
  private final Optional<AppIdentity> infoSupplier;
  private final Optional<AppInfo> info;

  public StaticAppInfoProvider(AppInfo appInfo) {
    metrics = new AppInfoMetrics(appInfo.id, appInfo.name, appInfo.version, appInfo.build);
    // The future is already complete, so callers of resolveInfo never block on get.
    infoFuture = Futures.immediateFuture(Suppliers.ofInstance(appInfo));
    infoSupplier = Optional.of(AppIdentity.fromAppInfo(appInfo));
    info = Optional.of(appInfo);
  }

  @Override
  public Future<Supplier<AppInfo>> resolveInfo(AppSourceInfo sourceInfo) {
    return infoFuture;
  }

  @Override
  public Optional<AppIdentity> getAppIdentity() {
    return infoSupplier;
  }

  @Override
  public Optional<VersionDiscoveryData> getDiscoveryInfo() {
    return Optional.of(new VersionDiscoveryData(metrics, new VersionDiscovery(DiscoverySources.agentConfigVersionSource, DiscoverySources.agentConfigBuildSource, null, null, null, null)));
  }

  @Override
  public Optional<AppInfo> getAppInfo() {
    return info;
  }
}
