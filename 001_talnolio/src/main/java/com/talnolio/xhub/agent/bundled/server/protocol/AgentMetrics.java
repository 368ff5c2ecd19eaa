/*
 * Groups the agent-side metrics (VM info, custom profiling counts, version discovery and config
 * sources) into one immutable object, which MetricsRequest carries. All fields are public and
 * final and are assigned once in a constructor.
 */
package com.talnolio.xhub.agent.bundled.server.protocol;

import com.talnolio.xhub.agent.bundled.server.protocol.discovery.VersionDiscovery;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.VersionSourceType;
import com.talnolio.xhub.agent.bundled.server.protocol.runinfo.CustomProfilingMetrics;
import com.talnolio.xhub.agent.bundled.server.protocol.runinfo.CustomProfilingStatus;
import com.talnolio.xhub.agent.bundled.server.protocol.runinfo.VmInfoMetrics;

public class AgentMetrics {

    public final VmInfoMetrics vmInfo;
    public final CustomProfilingStatus customProfilingInfo;
    public final CustomProfilingMetrics customProfilingMetrics;
    /**
     * Always null: the initializer assigns it, and a final field that already has an initializer
     * cannot be assigned again in a constructor.
     */
    public final VersionSourceType versionSource = null;
    public final VersionDiscovery versionDiscovery;
    public final AgentConfigMetrics agentConfig;

    @SuppressWarnings("unused")
    private AgentMetrics() {
        this.vmInfo = null;
        this.customProfilingInfo = null;
        this.customProfilingMetrics = null;
        this.versionDiscovery = null;
        this.agentConfig = null;
    }

    public AgentMetrics(VmInfoMetrics vmInfo,
                        CustomProfilingMetrics customProfilingMetrics,
                        VersionDiscovery versionDiscovery,
                        AgentConfigMetrics agentConfig) {
        this.vmInfo = vmInfo;
        // The public constructor takes no status, so customProfilingInfo is always null on this
        // path; the status is reachable through customProfilingMetrics.status instead.
        this.customProfilingInfo = null;
        this.customProfilingMetrics = customProfilingMetrics;
        this.versionDiscovery = versionDiscovery;
        this.agentConfig = agentConfig;
    }
}
