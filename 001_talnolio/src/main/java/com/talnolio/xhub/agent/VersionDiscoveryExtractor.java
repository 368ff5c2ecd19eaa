/*
 * Stateless singleton function that returns the input VersionDiscoveryData's versionDiscovery
 * wrapped with Optional.fromNullable, so a null field becomes absent rather than a null result.
 * MetricsReporter then unwraps the nested Optional.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Function;
import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;

final class VersionDiscoveryExtractor implements Function {
    private static final VersionDiscoveryExtractor INSTANCE = new VersionDiscoveryExtractor();

    private VersionDiscoveryExtractor() {
    }

    @Override
    public Object apply(final Object input) {
        return Optional.fromNullable(((VersionDiscoveryData) input).versionDiscovery);
    }

    public static Function getInstance() {
        return INSTANCE;
    }
}
