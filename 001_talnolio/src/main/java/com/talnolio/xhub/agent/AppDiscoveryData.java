/*
 * Holder that bundles app info, app discovery and version discovery so that
 * MetricsReporter.sendAppMetrics can serialize all three into one AppDiscoveredRequest. The fields
 * are public and final, set once by the constructor, and any of them may be null.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.server.protocol.discovery.AppDiscovery;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.VersionDiscovery;
import com.talnolio.xhub.agent.bundled.server.protocol.runinfo.AppInfoMetrics;

public class AppDiscoveryData {
    public final AppInfoMetrics appInfo;
    public final AppDiscovery appDiscovery;
    public final VersionDiscovery versionDiscovery;

    public AppDiscoveryData(AppInfoMetrics appInfo, AppDiscovery appDiscovery, VersionDiscovery versionDiscovery) {
        this.appInfo = appInfo;
        this.appDiscovery = appDiscovery;
        this.versionDiscovery = versionDiscovery;
    }
}
