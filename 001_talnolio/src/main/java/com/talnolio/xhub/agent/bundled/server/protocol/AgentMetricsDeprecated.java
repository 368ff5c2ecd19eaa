/*
 * Holds only a version source type in an immutable object marked deprecated; AgentMetrics declares
 * a field of the same name but always leaves it null.
 */
package com.talnolio.xhub.agent.bundled.server.protocol;

import com.talnolio.xhub.agent.bundled.server.protocol.discovery.VersionSourceType;

@Deprecated
public class AgentMetricsDeprecated {

    public final VersionSourceType versionSource;

    @SuppressWarnings("unused")
    private AgentMetricsDeprecated() {
        this.versionSource = null;
    }

    public AgentMetricsDeprecated(VersionSourceType versionSource) {
        this.versionSource = versionSource;
    }
}
