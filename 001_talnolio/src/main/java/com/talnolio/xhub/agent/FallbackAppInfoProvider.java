/*
 * Implements AgentRuntime over a fixed AppInfo and an identity supplier. Every accessor calls the
 * supplier again, so a changed identity shows up on the next call. resolveInfo ignores its source
 * info and returns the same finished future.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.com.google.common.base.Supplier;
import com.talnolio.xhub.agent.bundled.com.google.common.util.concurrent.Futures;
import com.talnolio.xhub.agent.bundled.protocol.AppInfo;
import com.talnolio.xrebel.sdk.appsourceinfo.AppSourceInfo;

import java.util.concurrent.Future;

/**
 * Used when neither application id nor name is configured: version and build come from the
 * configuration, id and name from the supplier, read each time an event is built.
 */
public class FallbackAppInfoProvider implements AgentRuntime {

  private final AppInfo appInfo;
  private final OptionalSupplier appIdSupplier;
  private final Future<Supplier<AppInfo>> infoFuture;

  public FallbackAppInfoProvider(AppInfo appInfo, OptionalSupplier appIdSupplier) {
    this.appInfo = appInfo;
    this.appIdSupplier = appIdSupplier;
    // Built once and already complete, so get on it never blocks. The supplier inside merges
    // identity into appInfo anew on each call.
    this.infoFuture = Futures.immediateFuture((Supplier<AppInfo>) new Supplier<AppInfo>() {
      @Override
      public AppInfo get() {
        // The qualified this reaches the outer fields from inside the anonymous class.
        return AppIdentity.mergeInto(FallbackAppInfoProvider.this.appIdSupplier.get(), FallbackAppInfoProvider.this.appInfo);
      }
    });
  }

  @Override
  public Future<Supplier<AppInfo>> resolveInfo(AppSourceInfo sourceInfo) {
    return infoFuture;
  }

  @Override
  public Optional<AppIdentity> getAppIdentity() {
    return appIdSupplier.get();
  }

  @Override
  @SuppressWarnings("unchecked")
  public Optional<VersionDiscoveryData> getDiscoveryInfo() {
    // An absent identity stays absent; a present one is mapped through DelegatingFunction.
    return appIdSupplier.get().transform(DelegatingFunction.getInstance());
  }

  @Override
  public Optional<AppInfo> getAppInfo() {
    // Always present, even when the supplier gives no identity.
    return Optional.of(AppIdentity.mergeInto(appIdSupplier.get(), appInfo));
  }
}
