/*
 * Records how the application was found and named, its entry point class, its manifest headers and
 * its Maven artifact strings. When the JSON mapper builds an instance, the name source starts as
 * AGENT_CONFIG, so AppNameSource.isDiscovered() returns false unless the JSON sets another value.
 */
package com.talnolio.xhub.agent.bundled.server.protocol.discovery;

import java.util.List;
import java.util.Map;

public class AppDiscovery {

    // can be null
    public final AppSource appSource;

    public final AppNameSource appNameSource;

    public final String entryPointClass;

    public final Map<String, String> manifestHeaders;

    public final List<String> mavenArtifacts;


    private AppDiscovery() { // for Json
        this.appSource = null;

        // Fallback name source
        this.appNameSource = new AppNameSource(AppNameSourceType.AGENT_CONFIG);

        this.entryPointClass = null;
        this.manifestHeaders = null;
        this.mavenArtifacts = null;
    }

    /**
     * Every argument is stored as given, so unlike the JSON path this constructor can leave
     * appNameSource null.
     */
    public AppDiscovery(AppSource appSource,
                        AppNameSource appNameSource,
                        String entryPointClass,
                        Map<String, String> manifestHeaders,
                        List<String> mavenArtifacts) {
        this.appSource = appSource;
        this.appNameSource = appNameSource;
        this.entryPointClass = entryPointClass;
        this.manifestHeaders = manifestHeaders;
        this.mavenArtifacts = mavenArtifacts;
    }

}
