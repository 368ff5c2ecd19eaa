/*
 * Pairs a VersionSourceType with a URL string; the private constructor used by the JSON mapper
 * leaves both fields null.
 */
package com.talnolio.xhub.agent.bundled.server.protocol.discovery;

public class VersionSource {

    public final VersionSourceType type;

    public final String url;


    private VersionSource() { // for Json
        this.type = null;
        this.url = null;
    }

    public VersionSource(VersionSourceType type,
                         String url) {
        this.type = type;
        this.url = url;
    }

}
