/*
 * Identifies an agent build by a string spec version and a numeric implementation version.
 */
package com.talnolio.xhub.agent.bundled.server.protocol.runinfo;

public class AgentVersion {
    public final String specVersion;
    public final long  implVersion;

    private AgentVersion() {
        specVersion = null;
        implVersion = 0;
    }

    public AgentVersion(String specVersion, long implVersion) {

        this.specVersion = specVersion;
        this.implVersion = implVersion;
    }

    @Override
    public String toString() {
        // Puts implVersion in parentheses after specVersion, e.g. spec "1.2" and impl 345 give
        // "1.2 (345)"; a null spec prints as "null (345)".
        return String.format("%s (%s)", specVersion, implVersion);
    }
}
