/*
 * Immutable description of the application server and the JVM it runs on: six strings for server
 * and JVM details plus a processor count. The fields are public and final and are stored exactly
 * as passed.
 */
package com.talnolio.xhub.agent.bundled.server.protocol.runinfo;

public class VmInfoMetrics {

    public final String appServerName;
    public final String appServerVersion;
    public final String jvmVersion;
    public final String jvmName;
    public final String jvmArchitecture;
    public final String jvmVendor;
    /**
     * A boxed Integer rather than int, so the processor count can be null, as the private
     * constructor sets it, instead of defaulting to zero.
     */
    public final Integer jvmAvailableProcessors;

    @SuppressWarnings("unused")
    private VmInfoMetrics() {
        this.appServerName = null;
        this.appServerVersion = null;
        this.jvmVersion = null;
        this.jvmName = null;
        this.jvmArchitecture = null;
        this.jvmVendor = null;
        this.jvmAvailableProcessors = null;
    }

    public VmInfoMetrics(String appServerName,
                         String appServerVersion,
                         String jvmVersion,
                         String jvmName,
                         String jvmArchitecture,
                         String jvmVendor,
                         Integer jvmAvailableProcessors) {
        this.appServerName = appServerName;
        this.appServerVersion = appServerVersion;
        this.jvmVersion = jvmVersion;
        this.jvmName = jvmName;
        this.jvmArchitecture = jvmArchitecture;
        this.jvmVendor = jvmVendor;
        this.jvmAvailableProcessors = jvmAvailableProcessors;
    }
}
