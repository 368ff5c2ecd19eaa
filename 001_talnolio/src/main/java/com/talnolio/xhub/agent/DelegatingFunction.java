/*
 * Provides one shared Guava Function instance that casts its input to AppIdentity and returns
 * AppInfoDiscovery2.appInfoOf for it, so any other input type throws ClassCastException.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Function;

final class DelegatingFunction implements Function {

  private static final DelegatingFunction INSTANCE = new DelegatingFunction();

  private DelegatingFunction() { }

  @Override
  public Object apply(Object value) {
    return AppInfoDiscovery2.appInfoOf((AppIdentity) value);
  }

  public static Function getInstance() {
    return INSTANCE;
  }

}
