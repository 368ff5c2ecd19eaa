/*
 * Sends the application's run information, the agent version and the version discovery details as
 * one JSON request.
 */
package com.talnolio.xhub.agent.bundled.server.protocol.discovery;

import com.talnolio.xhub.agent.bundled.server.protocol.runinfo.AgentVersion;
import com.talnolio.xhub.agent.bundled.server.protocol.runinfo.AppInfoMetrics;

public class VersionDiscoveredRequest {

    public final AppInfoMetrics appInfo;

    public final AgentVersion agentVersion;

    /**
     * This field has an initializer and is assigned by neither constructor, because Java forbids
     * reassigning an initialized final field in a constructor; Java code therefore always reads
     * null here.
     */
    public final VersionSourceType versionSource = null;

    public final VersionDiscovery versionDiscovery;


    private VersionDiscoveredRequest(){ // for Json
        this.appInfo = null;
        this.agentVersion = null;
        this.versionDiscovery = null;
    }

    public VersionDiscoveredRequest(AppInfoMetrics appInfo,
                                    AgentVersion agentVersion,
                                    VersionDiscovery versionDiscovery) {
        this.appInfo = appInfo;
        this.agentVersion = agentVersion;
        this.versionDiscovery = versionDiscovery;
    }

}
