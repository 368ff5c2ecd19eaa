/*
 * Holds an application's id, name, version and build as immutable public fields.
 */
package com.talnolio.xhub.agent.bundled.server.protocol.runinfo;

public class AppInfoMetrics {
    public final String id;
    public final String name;
    public final String version;
    public final String build;

    /**
     * Leaves all four fields null; nothing in this class calls it.
     */
    private AppInfoMetrics() {
        id = null;
        name = null;
        version = null;
        build = null;
    }

    public AppInfoMetrics(String id, String name, String version, String build) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.build = build;
    }
}
