package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.server.protocol.metrics.RunEndMetrics;

/**
 * Adapts MetricsReporter.sendRunEndMetrics into a ThrowingFunction for the Retrier started by
 * scheduleRunEndMetrics. invoke ignores its argument and posts the captured RunEndMetrics.
 */
final class SendRunEndMetricsCall implements ThrowingFunction {
    private final MetricsReporter reporter;
    private final RunEndMetrics metrics;

    private SendRunEndMetricsCall(final MetricsReporter reporter, final RunEndMetrics metrics) {
        this.reporter = reporter;
        this.metrics = metrics;
    }

    @Override
    public Object invoke(final Object o) {
        try {
            reporter.sendRunEndMetrics(metrics);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        return null;
    }

    public static ThrowingFunction of(final MetricsReporter reporter, final RunEndMetrics metrics) {
        return new SendRunEndMetricsCall(reporter, metrics);
    }

    /**
     * The unchecked cast lets the IOException from postAndCheck leave invoke with its original
     * type, although invoke declares no checked exceptions.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
