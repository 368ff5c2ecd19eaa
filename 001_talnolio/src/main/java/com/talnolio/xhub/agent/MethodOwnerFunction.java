/*
 * Stateless singleton Function that treats its input as VersionInfo and maps it to its owner.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Function;

final class MethodOwnerFunction implements Function {
    private static final MethodOwnerFunction INSTANCE = new MethodOwnerFunction();

    private MethodOwnerFunction() {
    }

    @Override
    public Object apply(Object input) {
        // Input that is not a VersionInfo fails with ClassCastException here.
        return AppInfoDiscovery.resolveOwner((VersionInfo) input);
    }

    public static Function getInstance() {
        return INSTANCE;
    }
}
