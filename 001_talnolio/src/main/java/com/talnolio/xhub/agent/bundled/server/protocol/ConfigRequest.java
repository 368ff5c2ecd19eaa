/*
 * Bundles the application's run information with the agent's reported capabilities into one JSON
 * request body; the private no-argument constructor lets the JSON mapper create instances,
 * starting both fields as null.
 */
package com.talnolio.xhub.agent.bundled.server.protocol;

import com.talnolio.xhub.agent.bundled.server.protocol.runinfo.AppInfoMetrics;

public class ConfigRequest {

    public final AppInfoMetrics appInfo;

    public final AgentCapabilities agentFeatures;


    private ConfigRequest() { // for json
        this.appInfo = null;
        this.agentFeatures = null;
    }

    public ConfigRequest(AppInfoMetrics appInfo, AgentCapabilities agentFeatures) {
        this.appInfo = appInfo;
        this.agentFeatures = agentFeatures;
    }

}
