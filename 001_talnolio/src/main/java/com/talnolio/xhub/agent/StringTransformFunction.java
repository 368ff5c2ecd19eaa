/*
 * Stateless Function, shared as one instance, that maps each string to the result of
 * AppInfoDiscovery.constructName for it.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Function;

final class StringTransformFunction implements Function<String, String> {

  private static final StringTransformFunction INSTANCE = new StringTransformFunction();

  private StringTransformFunction() {
  }

  @Override
  public String apply(String from) {
    return AppInfoDiscovery.constructName(from);
  }

  public static Function<String, String> instance() {
    return INSTANCE;
  }

}
