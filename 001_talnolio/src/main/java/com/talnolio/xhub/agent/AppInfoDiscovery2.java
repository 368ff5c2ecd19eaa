/*
 * Resolves application info for an agent runtime. resolveInfo turns source info into an optional
 * SourceKey. A present key is looked up in futuresByKey by its descriptor, so repeated calls for
 * one descriptor reuse one discovery future, while an absent key starts discoverAll on every call.
 * The identity-based getters each ask appSourceLookup afresh and map its Optional result, so a
 * missing identity gives an absent result instead of an error.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.com.google.common.base.Supplier;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xhub.agent.bundled.protocol.AppInfo;
import com.talnolio.xrebel.sdk.appsourceinfo.AppSourceInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

public class AppInfoDiscovery2 implements AgentRuntime {
  protected static final Logger appInfoLogger = LoggerFactory.getLogger("App Info Discovery");

  private final AppInfoDiscovery infoFutureFactory;
  /**
   * ConcurrentHashMap keeps gets and puts from several threads from corrupting the map. Entries
   * are only added here and never removed, so each descriptor's future stays cached for as long as
   * this object lives.
   */
  private final Map<AppDescriptor, Future<Supplier<AppInfo>>> futuresByKey = new ConcurrentHashMap<>();
  private final OptionalSupplier appSourceLookup;

  public AppInfoDiscovery2(AppInfoDiscovery infoFutureFactory, OptionalSupplier appSourceLookup) {
    this.infoFutureFactory = infoFutureFactory;
    this.appSourceLookup = appSourceLookup;
  }

  /**
   * @return the cached future for the source's key, or a general discovery when no key can be derived
   */
  @Override
  public Future<Supplier<AppInfo>> resolveInfo(AppSourceInfo appInfo) {
    return getAppInfoForKey(SourceKey.fromSourceInfo(appInfo));
  }


  private Future<Supplier<AppInfo>> getAppInfoForKey(Optional<SourceKey> maybeKey) {
    if (maybeKey.isPresent()) {
      final SourceKey key = maybeKey.get();
      Future<Supplier<AppInfo>> future = futuresByKey.get(key.descriptor);
      if (future == null) {
        // Not atomic: concurrent calls may start more than one discovery for the same key.
        future = infoFutureFactory.discover(key);
        futuresByKey.put(key.descriptor, future);
      }
      return future;
    } else {
      // With no key there is nothing to cache under, so each such call starts a fresh discoverAll
      // and stores nothing.
      return infoFutureFactory.discoverAll();
    }
  }

  @Override
  public Optional<AppIdentity> getAppIdentity() {
    return appSourceLookup.get();
  }

  @Override
  public Optional<VersionDiscoveryData> getDiscoveryInfo() {
    Optional<AppIdentity> appSource = appSourceLookup.get();
    // transform calls the function only when an identity is present, so an absent lookup stays
    // absent without reaching DelegatingFunction.
    return appSource.transform(DelegatingFunction.getInstance());
  }

  /**
   * Only the identity is known here, so no version discovery goes with it.
   */
  static VersionDiscoveryData appInfoOf(AppIdentity identity) {
    // The null second argument means no version discovery data accompanies this identity.
    return new VersionDiscoveryData(identity.toMetrics(), null);
  }

  @Override
  public Optional<AppInfo> getAppInfo() {
    Optional<AppIdentity> appSource = appSourceLookup.get();
    // Like getDiscoveryInfo, each call repeats the lookup and does not cache the result.
    return appSource.transform(ValueExtractor.getInstance());
  }
}
