/*
 * Holds two run-end counters, count and capCount, that RunEndMetrics carries; both are zero when
 * the instance is built reflectively.
 */
package com.talnolio.xhub.agent.bundled.server.protocol.metrics;

public class AsyncStatistics {
    public final long count;
    public final long capCount;

    private AsyncStatistics() {
        count = 0;
        capCount = 0;
    }

    public AsyncStatistics(long count, long capCount) {
        this.count = count;
        this.capCount = capCount;
    }
}
