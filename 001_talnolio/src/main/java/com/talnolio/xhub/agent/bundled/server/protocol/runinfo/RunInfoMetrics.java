/*
 * Immutable record of the agent version, VM info and custom profiling status; both constructors
 * set only those three fields.
 */
package com.talnolio.xhub.agent.bundled.server.protocol.runinfo;

import java.util.UUID;

public class RunInfoMetrics {

    public final AgentVersion agentVersion;
    public final VmInfoMetrics vmInfo;
    public final CustomProfilingStatus customProfilingInfo;
    /**
     * These three fields are always null, because each has an initializer and a final field with
     * an initializer cannot be reassigned in a constructor.
     */
    public final UUID runId = null;
    public final String timeZone = null;
    public final String username = null;

    @SuppressWarnings("unused")
    private RunInfoMetrics() {
        this.agentVersion = null;
        this.vmInfo = null;
        this.customProfilingInfo = null;
    }

    public RunInfoMetrics(AgentVersion agentVersion,
                          VmInfoMetrics vmInfo,
                          CustomProfilingStatus customProfilingInfo) {
        this.agentVersion = agentVersion;
        this.vmInfo = vmInfo;
        this.customProfilingInfo = customProfilingInfo;
    }
}
