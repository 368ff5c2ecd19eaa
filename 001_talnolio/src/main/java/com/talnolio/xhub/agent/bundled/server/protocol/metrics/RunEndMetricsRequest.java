/*
 * Pairs an AgentVersion with RunEndMetrics as the end-of-run payload, the counterpart of
 * MetricsRequest, which carries AgentMetrics instead.
 */
package com.talnolio.xhub.agent.bundled.server.protocol.metrics;

import com.talnolio.xhub.agent.bundled.server.protocol.runinfo.AgentVersion;

public class RunEndMetricsRequest {
    public final AgentVersion agentVersion;
    public final RunEndMetrics metrics;

    private RunEndMetricsRequest() {
        agentVersion = null;
        metrics = null;
    }

    public RunEndMetricsRequest(AgentVersion agentVersion, RunEndMetrics metrics) {
        this.agentVersion = agentVersion;
        this.metrics = metrics;
    }
}
