/*
 * Top-level metrics payload that joins application info, the agent's version and the AgentMetrics
 * tree, which in turn nests VM, profiling and config metrics.
 */
package com.talnolio.xhub.agent.bundled.server.protocol.metrics;

import com.talnolio.xhub.agent.bundled.server.protocol.runinfo.AgentVersion;
import com.talnolio.xhub.agent.bundled.server.protocol.runinfo.AppInfoMetrics;

public class MetricsRequest {

    public final AppInfoMetrics appInfo;
    public final AgentVersion agentVersion;
    public final AgentMetrics agentMetrics;

    /**
     * Private no-argument constructor that leaves all three parts null.
     */
    private MetricsRequest() {
        appInfo = null;
        agentVersion = null;
        agentMetrics = null;
    }
    public MetricsRequest(AppInfoMetrics appInfo, AgentVersion agentVersion, AgentMetrics agentMetrics) {
        this.appInfo = appInfo;
        this.agentVersion = agentVersion;
        this.agentMetrics = agentMetrics;
    }
}
