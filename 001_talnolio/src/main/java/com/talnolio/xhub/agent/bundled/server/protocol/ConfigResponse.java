/*
 * Carries project identity and links, download and agent update addresses, hit sampling settings,
 * an event queue switch and storage settings as immutable public fields. The JSON mapper creates
 * instances through the private constructor, and the public constructor stores each argument
 * exactly as given.
 */
package com.talnolio.xhub.agent.bundled.server.protocol;

import java.net.URI;

public class ConfigResponse {

    public final long projectId;
    public final String projectName;
    public final URI projectUrl;

    public final URI downloadUrl;

    public final URI agentUpdateUrl;

    public final HitSamplingConfig hitSamplingConfig;

    public final Boolean useEventQueue;

    public final StorageConfig storageConfig;

    /**
     * These three flags are initialized to true here, and neither constructor assigns them.
     */
    public final boolean enableE2E = true;
    public final boolean enableNonHttpEvents = true;
    public final boolean enableNonHttpEventsTracing = true;

    private ConfigResponse() { // For json
        this.projectId = 0;
        this.projectName = null;
        this.projectUrl = null;
        this.downloadUrl = null;
        this.agentUpdateUrl = null;
        this.hitSamplingConfig = null;
        // The JSON path starts this Boolean at false, not null; the public constructor can still
        // pass null through.
        this.useEventQueue = false;
        this.storageConfig = null;
    }

    public ConfigResponse(long projectId,
                          String projectName,
                          URI projectUrl,
                          URI downloadUrl,
                          URI agentUpdateUrl,
                          HitSamplingConfig hitSamplingConfig,
                          Boolean useEventQueue,
                          StorageConfig storageConfig) {
        this.projectId = projectId;
        this.projectName = projectName;
        this.projectUrl = projectUrl;
        this.downloadUrl = downloadUrl;
        this.agentUpdateUrl = agentUpdateUrl;
        this.hitSamplingConfig = hitSamplingConfig;
        this.useEventQueue = useEventQueue;
        this.storageConfig = storageConfig;
    }

}
