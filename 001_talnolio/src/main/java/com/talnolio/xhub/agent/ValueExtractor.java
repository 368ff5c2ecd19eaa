/*
 * Singleton function that maps an AppIdentity to its toAppInfo result. Any other input type fails
 * with ClassCastException.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Function;

final class ValueExtractor implements Function {
  private static final ValueExtractor INSTANCE = new ValueExtractor();

  private ValueExtractor() {
  }

  @Override
  public Object apply(Object input) {
    return ((AppIdentity)input).toAppInfo();
  }

  public static Function getInstance() {
    return INSTANCE;
  }
}
