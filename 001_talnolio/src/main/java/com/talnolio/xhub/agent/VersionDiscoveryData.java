/*
 * Holder of app info and a version discovery. A null versionDiscovery makes sendVersionMetrics
 * skip the post and makes VersionDiscoveryExtractor return absent.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.server.protocol.discovery.VersionDiscovery;
import com.talnolio.xhub.agent.bundled.server.protocol.runinfo.AppInfoMetrics;

public class VersionDiscoveryData {
    public final AppInfoMetrics appInfo;
    public final VersionDiscovery versionDiscovery;

    public VersionDiscoveryData(AppInfoMetrics appInfo, VersionDiscovery versionDiscovery) {
        this.appInfo = appInfo;
        this.versionDiscovery = versionDiscovery;
    }
}
