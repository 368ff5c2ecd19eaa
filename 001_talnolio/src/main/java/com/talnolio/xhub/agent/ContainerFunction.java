/*
 * Singleton Function adapter that casts each input to VersionInfo and passes it to an
 * AppInfoDiscovery helper, returning that helper's result unchanged.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Function;

final class ContainerFunction implements Function {

    private static final ContainerFunction INSTANCE = new ContainerFunction();

    private ContainerFunction() {
        super();
    }

    @Override
    public Object apply(Object obj) {
        return AppInfoDiscovery.access$3500((VersionInfo) obj);
    }

    public static Function instance() {
        return INSTANCE;
    }
}
