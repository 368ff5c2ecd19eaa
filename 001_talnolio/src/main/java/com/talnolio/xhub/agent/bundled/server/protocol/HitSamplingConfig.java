/*
 * Groups a sampling switch with two arrays of bucket bounds and an optional frame duration; the
 * arrays are kept as the references passed in, so a caller's later changes show through.
 */
package com.talnolio.xhub.agent.bundled.server.protocol;

public class HitSamplingConfig {

    public final boolean samplingEnabled;
    public final long[] latencyBuckets;
    public final long[] ioBuckets;
    /**
     * This is a boxed Long, so it can be null, as the JSON constructor leaves it.
     */
    public final Long frameDuration;

    private HitSamplingConfig() { // for json
        this.samplingEnabled = false;
        this.latencyBuckets = null;
        this.ioBuckets = null;
        this.frameDuration = null;
    }

    public HitSamplingConfig(boolean samplingEnabled, long[] latencyBuckets, long[] ioBuckets, Long frameDuration) {
        this.samplingEnabled = samplingEnabled;
        this.latencyBuckets = latencyBuckets;
        this.ioBuckets = ioBuckets;
        this.frameDuration = frameDuration;
    }

}
