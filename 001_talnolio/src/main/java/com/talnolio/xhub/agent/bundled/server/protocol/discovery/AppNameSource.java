package com.talnolio.xhub.agent.bundled.server.protocol.discovery;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonIgnore;

public class AppNameSource {

    public final AppNameSourceType type;


    private AppNameSource() { // for Json
        this.type = null;
    }

    public AppNameSource(AppNameSourceType type) {
        this.type = type;
    }

    /**
     * @return <code>true</code> if the name is discovered.
     *         <code>false</code> if it was configured
     */
    @JsonIgnore
    public boolean isDiscovered() {
        // Only AGENT_CONFIG counts as configured; a null type counts as discovered.
        return AppNameSourceType.AGENT_CONFIG != type; // null-safe
    }

}
