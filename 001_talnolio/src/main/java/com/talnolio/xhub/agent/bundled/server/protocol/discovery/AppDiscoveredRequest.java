/*
 * Combines the application's run information, the agent version, what was discovered about the
 * application and, optionally, version discovery details into one JSON request. The private
 * constructor serves the JSON mapper and leaves all four fields null; the public one stores its
 * arguments without checks, so versionDiscovery may be null.
 */
package com.talnolio.xhub.agent.bundled.server.protocol.discovery;

import com.talnolio.xhub.agent.bundled.server.protocol.runinfo.AgentVersion;
import com.talnolio.xhub.agent.bundled.server.protocol.runinfo.AppInfoMetrics;

public class AppDiscoveredRequest {

    public final AppInfoMetrics appInfo;

    public final AgentVersion agentVersion;

    public final AppDiscovery appDiscovery;

    // may be absent on discovery
    public final VersionDiscovery versionDiscovery;


    private AppDiscoveredRequest(){ // for Json
        this.appInfo = null;
        this.agentVersion = null;
        this.appDiscovery = null;
        this.versionDiscovery = null;
    }

    public AppDiscoveredRequest(AppInfoMetrics appInfo,
                                AgentVersion agentVersion,
                                AppDiscovery appDiscovery,
                                VersionDiscovery versionDiscovery) {
        this.appInfo = appInfo;
        this.agentVersion = agentVersion;
        this.appDiscovery = appDiscovery;
        this.versionDiscovery = versionDiscovery;
    }

}
