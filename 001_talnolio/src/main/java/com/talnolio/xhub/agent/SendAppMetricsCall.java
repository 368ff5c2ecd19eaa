/*
 * Adapts MetricsReporter.sendAppMetrics into a ThrowingFunction for the Retrier started by
 * scheduleAppMetrics. invoke ignores its argument, sends the captured AppDiscoveryData, rethrows
 * any failure with its original type, and returns null on success.
 */
package com.talnolio.xhub.agent;

final class SendAppMetricsCall implements ThrowingFunction {
    private final MetricsReporter reporter;
    private final AppDiscoveryData metrics;

    private SendAppMetricsCall(final MetricsReporter reporter, final AppDiscoveryData metrics) {
        this.reporter = reporter;
        this.metrics = metrics;
    }

    @Override
    public Object invoke(final Object o) {
        try {
            reporter.sendAppMetrics(metrics);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        return null;
    }

    public static ThrowingFunction of(final MetricsReporter reporter, final AppDiscoveryData metrics) {
        return new SendAppMetricsCall(reporter, metrics);
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
