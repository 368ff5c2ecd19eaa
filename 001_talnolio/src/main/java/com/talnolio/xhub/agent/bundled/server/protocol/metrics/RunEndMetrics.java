/*
 * Wraps the AsyncStatistics of a run so that RunEndMetricsRequest can send them.
 */
package com.talnolio.xhub.agent.bundled.server.protocol.metrics;

public class RunEndMetrics {
    public final AsyncStatistics async;

    private RunEndMetrics() {
        async = null;
    }

    public RunEndMetrics(AsyncStatistics async) {
        this.async = async;
    }

}
