/*
 * A stateless singleton that turns an app identity into the app-info record sent with each
 * configuration request.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Function;
import com.talnolio.xhub.agent.bundled.server.protocol.runinfo.AppInfoMetrics;

final class AppInfoMetricsFunction implements Function {
  private static final AppInfoMetricsFunction INSTANCE = new AppInfoMetricsFunction();

  private AppInfoMetricsFunction() {}

  @Override
  public Object apply(Object appIdentityObj) {
    AppIdentity appIdentity = (AppIdentity) appIdentityObj;
    // The input must be an AppIdentity, or the cast throws ClassCastException. Only the id and
    // name are carried, and the last two fields are left null.
    return new AppInfoMetrics(appIdentity.id, appIdentity.name, null, null);
  }

  public static Function getInstance() {
    return INSTANCE;
  }
}
