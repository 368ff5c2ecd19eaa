/*
 * Stateless singleton function that casts its input to VersionDiscoveryData and returns its
 * appInfo. MetricsReporter passes it to Optional.transform when it builds a MetricsRequest.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Function;

final class AppInfoExtractor implements Function {
    private static final AppInfoExtractor INSTANCE = new AppInfoExtractor();

    private AppInfoExtractor() {
    }

    @Override
    public Object apply(final Object input) {
        return ((VersionDiscoveryData) input).appInfo;
    }

    public static Function getInstance() {
        return INSTANCE;
    }
}
