/*
 * Holds only an app's id and name, and builds the protocol AppInfo and AppInfoMetrics records from
 * them. The merge methods take id and name from the optional identity and the other fields from an
 * existing AppInfo. The to-methods leave those other fields null.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.protocol.AppInfo;
import com.talnolio.xhub.agent.bundled.server.protocol.runinfo.AppInfoMetrics;

/**
 * Simplification of AppInfo, holding only the app id and name
 */
public class AppIdentity {

  public final String id;
  public final String name;

  private AppIdentity(String id, String name) {
    this.id = id;
    this.name = name;
  }

  public static AppIdentity fromAppInfo(AppInfo appInfo) {
    return new AppIdentity(appInfo.id, appInfo.name);
  }

  public static AppIdentity fromName(String appName) {
    return new AppIdentity(null, appName);
  }

  /**
   * An absent identity gives a null id and name, yet version, build and the checksum flag are
   * still copied from appInfo.
   */
  public static AppInfo mergeInto(Optional<AppIdentity> identity, AppInfo appInfo) {
    return new AppInfo(
        identity.isPresent() ? identity.get().id : null,
        identity.isPresent() ? identity.get().name : null,
        appInfo.version,
        appInfo.build,
        appInfo.isBuildChecksum
    );
  }

  /**
   * Works like mergeInto but leaves out isBuildChecksum, since AppInfoMetrics takes only four
   * values.
   */
  public static AppInfoMetrics mergeIntoMetrics(Optional<AppIdentity> identity, AppInfo appInfo) {
    return new AppInfoMetrics(
        identity.isPresent() ? identity.get().id : null,
        identity.isPresent() ? identity.get().name : null,
        appInfo.version,
        appInfo.build
    );
  }

  public AppInfo toAppInfo() {
    return new AppInfo(id, name, null, null, null);
  }

  public AppInfoMetrics toMetrics() {
    return new AppInfoMetrics(id, name, null, null);
  }
}
