/*
 * Immutable triple of source type, key and name; the private no-argument constructor used by the
 * JSON mapper leaves all three fields null.
 */
package com.talnolio.xhub.agent.bundled.server.protocol.discovery;

/**
 * Describes the source of application information
 */
public class AppSource {

    public final AppSourceType type;

    public final String key;

    public final String name;


    private AppSource() { // for Json
        this.type = null;
        this.key = null;
        this.name = null;
    }

    public AppSource(AppSourceType type,
                     String key,
                     String name) {
        this.type = type;
        this.key = key;
        this.name = name;
    }

}
