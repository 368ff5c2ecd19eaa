/*
 * Gathers what was learned about an application's version: its version source, build source,
 * application source, entry point class, manifest headers and Maven artifact strings. The two
 * title fields are deprecated; neither constructor gives them a value other than null, so readers
 * should use manifestHeaders instead. The JSON constructor sets all eight fields to null.
 */
package com.talnolio.xhub.agent.bundled.server.protocol.discovery;

import java.util.List;
import java.util.Map;

public class VersionDiscovery {

    public final VersionSource versionSource;

    public final BuildSource buildSource;

    public final AppSource appSource;

    // NULL if unknown/unavailable
    public final String endpointClass; // Endpoint/entry-point class that we used to discover the version

    // -------------------------------------
    // --- Manifest attributes

    @Deprecated // instead use manifestHeaders
    public final String implementationTitle;

    @Deprecated // instead use manifestHeaders
    public final String specificationTitle;

    public final Map<String, String> manifestHeaders;

    public final List<String> mavenArtifacts;


    private VersionDiscovery(){ // for Json
        this.versionSource = null;
        this.buildSource = null;
        this.appSource = null;
        this.endpointClass = null;
        this.implementationTitle = null;
        this.specificationTitle = null;
        this.manifestHeaders = null;
        this.mavenArtifacts = null;
    }
    
    public VersionDiscovery(VersionSource versionSource,
                            BuildSource buildSource,
                            AppSource appSource,
                            String endpointClass,
                            Map<String, String> manifestHeaders,
                            List<String> mavenArtifacts) {
        this.versionSource = versionSource;
        this.buildSource = buildSource;
        this.appSource = appSource;
        this.endpointClass = endpointClass;

        // The titles are fixed to null because this constructor takes no title arguments; any
        // title has to be read from manifestHeaders.
        this.implementationTitle = null; // use map instead
        this.specificationTitle = null;  // use map instead
        this.manifestHeaders = manifestHeaders;
        this.mavenArtifacts = mavenArtifacts;
    }

}
