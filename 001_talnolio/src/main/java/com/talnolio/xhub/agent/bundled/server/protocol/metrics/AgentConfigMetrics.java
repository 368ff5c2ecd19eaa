/*
 * Records which source supplied the agent's auth token and whether app auto-discovery is enabled,
 * for the config part of AgentMetrics.
 */
package com.talnolio.xhub.agent.bundled.server.protocol.metrics;

public class AgentConfigMetrics {
    public enum ConfigOptionSource {
        INTERNAL_PROPERTY,
        EXTERNAL_PROPERTY,
        SYSTEM_PROPERTY,
        DEFAULT_PROPERTY,
        ENVIRONMENT_VARIABLE,
        IN_MEMORY
    }

    public final ConfigOptionSource authTokenSource;
    public final boolean appAutoDiscovery;

    /**
     * Private and never called inside the class, so only reflection reaches it; the token source
     * stays null and discovery stays off.
     */
    private AgentConfigMetrics() {
        authTokenSource = null;
        appAutoDiscovery = false;
    }

    public AgentConfigMetrics(ConfigOptionSource authTokenSource, boolean appAutoDiscovery) {
        this.authTokenSource = authTokenSource;
        this.appAutoDiscovery = appAutoDiscovery;
    }
}
