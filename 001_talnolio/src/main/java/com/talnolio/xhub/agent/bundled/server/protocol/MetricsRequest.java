/*
 * Top-level metrics payload that combines application info, the agent version and the AgentMetrics
 * bundle. Its three public final fields are set once by the three-argument constructor, and the
 * private constructor leaves them null.
 */
package com.talnolio.xhub.agent.bundled.server.protocol;

import com.talnolio.xhub.agent.bundled.server.protocol.runinfo.AgentVersion;
import com.talnolio.xhub.agent.bundled.server.protocol.runinfo.AppInfoMetrics;

public class MetricsRequest {

    public final AppInfoMetrics appInfo;
    public final AgentVersion agentVersion;
    public final AgentMetrics agentMetrics;

    @SuppressWarnings("unused")
    private MetricsRequest() {
        this.appInfo = null;
        this.agentVersion = null;
        this.agentMetrics = null;
    }

    public MetricsRequest(AppInfoMetrics appInfo,
                          AgentVersion agentVersion,
                          AgentMetrics agentMetrics) {
        this.appInfo = appInfo;
        this.agentVersion = agentVersion;
        this.agentMetrics = agentMetrics;
    }
}
