/*
 * Adapts MetricsReporter.sendVersionMetrics into a ThrowingFunction for scheduleVersionMetrics's
 * Retrier. invoke ignores its argument and returns null, even when a null versionDiscovery means
 * nothing was posted. Failures are rethrown unchanged.
 */
package com.talnolio.xhub.agent;

final class SendVersionMetricsCall implements ThrowingFunction {
    private final MetricsReporter reporter;
    private final VersionDiscoveryData metrics;

    private SendVersionMetricsCall(final MetricsReporter reporter, final VersionDiscoveryData metrics) {
        this.reporter = reporter;
        this.metrics = metrics;
    }

    @Override
    public Object invoke(final Object o) {
        try {
            reporter.sendVersionMetrics(metrics);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        return null;
    }

    public static ThrowingFunction of(final MetricsReporter reporter, final VersionDiscoveryData metrics) {
        return new SendVersionMetricsCall(reporter, metrics);
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
