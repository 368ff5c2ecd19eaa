/*
 * Singleton, stateless Guava function that casts its input to BuildInfo and returns
 * AppInfoDiscovery.sourceOf of it. Any other input type fails the cast.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Function;

/**
 * Shared function that maps a {@link BuildInfo} through {@link AppInfoDiscovery}.
 */
@SuppressWarnings("rawtypes")
final class ProtocolFunction implements Function {
  private static final ProtocolFunction INSTANCE = new ProtocolFunction();

  private ProtocolFunction() {
  }

  @Override
  public Object apply(Object input) {
    return AppInfoDiscovery.sourceOf((BuildInfo) input);
  }

  public static Function getInstance() {
    return INSTANCE;
  }
}
