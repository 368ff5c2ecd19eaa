/*
 * Pairs a BuildSourceType with a URL string; the private constructor used by the JSON mapper
 * starts both fields as null.
 */
package com.talnolio.xhub.agent.bundled.server.protocol.discovery;

public class BuildSource {

    public final BuildSourceType type;

    public final String url;


    private BuildSource() { // for Json
        this.type = null;
        this.url = null;
    }

    public BuildSource(BuildSourceType type,
                       String url) {
        this.type = type;
        this.url = url;
    }

}
