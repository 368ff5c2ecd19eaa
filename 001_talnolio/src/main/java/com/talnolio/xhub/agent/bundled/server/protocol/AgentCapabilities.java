package com.talnolio.xhub.agent.bundled.server.protocol;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.talnolio.xhub.agent.bundled.server.protocol.runinfo.AgentVersion;

/**
 * Additional details about the agent that are reported to the backend with {@link ConfigRequest}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentCapabilities {

    // May be null if the agent did not report its version
    public final AgentVersion version;

    // "true" if the agent sends the E2E project id
    public final Boolean sendsE2EProjectId;


    /**
     * Jackson builds through this and then fills fields from the JSON; anything the JSON leaves
     * out stays null.
     */
    private AgentCapabilities() { // For Json
        this.version = null;
        this.sendsE2EProjectId = null;
    }

    public AgentCapabilities(AgentVersion version, Boolean sendsE2EProjectId) {
        this.version = version;
        this.sendsE2EProjectId = sendsE2EProjectId;
    }

}
