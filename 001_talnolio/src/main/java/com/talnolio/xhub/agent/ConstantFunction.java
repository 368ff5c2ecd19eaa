/*
 * Stateless singleton Guava Function that casts its argument to BuildInfo and returns what
 * AppInfoDiscovery.ensureSet yields; any other argument type throws ClassCastException.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Function;

final class ConstantFunction implements Function {
    private static final ConstantFunction instance = new ConstantFunction();

    private ConstantFunction() {}

    @Override
    public Object apply(Object buildInfo) {
      return AppInfoDiscovery.ensureSet((BuildInfo) buildInfo);
    }

    public static Function getInstance() {
      return instance;
    }
}
