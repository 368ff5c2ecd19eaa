/*
 * Groups VM details, custom profiling counts, version discovery and agent config into one
 * immutable record that MetricsRequest carries. Two fields, customProfilingInfo and versionSource,
 * have no constructor parameter, so the public constructor always leaves them null and only
 * reflective creation could fill them.
 */
package com.talnolio.xhub.agent.bundled.server.protocol.metrics;

import com.talnolio.xhub.agent.bundled.server.protocol.discovery.VersionDiscovery;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.VersionSourceType;

public class AgentMetrics {
    public final VmInfoMetrics vmInfo;

    public final CustomProfilingStatus customProfilingInfo;

    public final CustomProfilingMetrics customProfilingMetrics;

    public final VersionSourceType versionSource;
    public final VersionDiscovery versionDiscovery;

    public final AgentConfigMetrics agentConfig;

    /**
     * Private no-argument form that leaves all six fields null; outside the class, Java lets only
     * reflection reach it.
     */
    private AgentMetrics() {
        vmInfo = null;
        customProfilingInfo = null;
        customProfilingMetrics = null;
        versionSource = null;
        versionDiscovery = null;
        agentConfig = null;
    }
    /**
     * customProfilingInfo and versionSource are forced to null here, while the profiling status is
     * still available through customProfilingMetrics.status.
     */
    public AgentMetrics(VmInfoMetrics vmInfo, CustomProfilingMetrics customProfilingMetrics, VersionDiscovery versionDiscovery, AgentConfigMetrics agentConfig) {
        this.vmInfo = vmInfo;
        this.customProfilingInfo = null;
        this.customProfilingMetrics = customProfilingMetrics;
        this.versionSource = null;
        this.versionDiscovery = versionDiscovery;
        this.agentConfig = agentConfig;
    }
}
