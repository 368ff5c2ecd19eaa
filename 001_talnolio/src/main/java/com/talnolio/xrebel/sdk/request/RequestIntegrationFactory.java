/*
 * Exposes the injected RequestIntegration through a static getter; getInstance returns null until
 * the injector has constructed this factory, and each construction replaces the stored instance.
 */
package com.talnolio.xrebel.sdk.request;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;

@Singleton
public class RequestIntegrationFactory {
    private static RequestIntegration INSTANCE = null;

    public static RequestIntegration getInstance() {
        return INSTANCE;
    }

    @Inject
    public RequestIntegrationFactory(RequestIntegration instance) {
        INSTANCE = instance;
    }
}
