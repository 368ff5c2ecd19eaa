package com.talnolio.xrebel.sdk.protocol;

/**
 * Timing statistics of one kind of IO query kept across runs: the longest and average duration,
 * the highest and average count per request, and the driver and framework that ran it.
 */
public class IOStats {

    public final String name;
    public final long maxDuration;
    public final double avgDuration;
    public final long maxCount;
    public final double avgCount;
    public final String driver;
    public final String framework;

    public IOStats(String name, long maxDuration, double avgDuration, long maxCount, double avgCount, String driver, String framework) {
        this.name = name;
        this.maxDuration = maxDuration;
        this.avgDuration = avgDuration;
        this.maxCount = maxCount;
        this.avgCount = avgCount;
        this.driver = driver;
        this.framework = framework;
    }
}
