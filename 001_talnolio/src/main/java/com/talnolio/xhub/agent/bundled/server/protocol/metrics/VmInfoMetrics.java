/*
 * Describes the runtime an agent runs in: the application server's name and version, plus the
 * JVM's version, name, architecture, vendor and processor count. Every value may be null, and the
 * record is held in AgentMetrics.vmInfo.
 */
package com.talnolio.xhub.agent.bundled.server.protocol.metrics;

public class VmInfoMetrics {
    public final String  appServerName;
    public final String  appServerVersion;
    public final String  jvmVersion;
    public final String  jvmName;
    public final String  jvmArchitecture;
    public final String  jvmVendor;
    /**
     * A boxed Integer rather than an int, so an unknown processor count can stay null instead of
     * reading as zero.
     */
    public final Integer jvmAvailableProcessors;

    private VmInfoMetrics() {
        appServerName = null;
        appServerVersion = null;
        jvmVersion = null;
        jvmName = null;
        jvmArchitecture = null;
        jvmVendor = null;
        jvmAvailableProcessors = null;
    }

    /**
     * Parameters arrive in field order: the two app server values first, then the five JVM values.
     */
    public VmInfoMetrics(String appServerName, String appServerVersion, String jvmVersion, String jvmName, String jvmArchitecture, String jvmVendor, Integer jvmAvailableProcessors) {
        this.appServerName = appServerName;
        this.appServerVersion = appServerVersion;
        this.jvmVersion = jvmVersion;
        this.jvmName = jvmName;
        this.jvmArchitecture = jvmArchitecture;
        this.jvmVendor = jvmVendor;
        this.jvmAvailableProcessors = jvmAvailableProcessors;
    }

}
