/*
 * Immutable value pair reporting where the auth token setting came from and whether app
 * auto-discovery is on; both public final fields are set once by the two-argument constructor.
 */
package com.talnolio.xhub.agent.bundled.server.protocol;

public class AgentConfigMetrics {

    public final ConfigOptionSource authTokenSource;
    public final boolean appAutoDiscovery;

    public enum ConfigOptionSource {
        INTERNAL_PROPERTY,
        EXTERNAL_PROPERTY,
        SYSTEM_PROPERTY,
        DEFAULT_PROPERTY,
        ENVIRONMENT_VARIABLE,
        IN_MEMORY,
    }

    @SuppressWarnings("unused")
    private AgentConfigMetrics() {
        this.authTokenSource = null;
        this.appAutoDiscovery = false;
    }

    public AgentConfigMetrics(ConfigOptionSource authTokenSource, boolean appAutoDiscovery) {
        this.authTokenSource = authTokenSource;
        this.appAutoDiscovery = appAutoDiscovery;
    }

}
