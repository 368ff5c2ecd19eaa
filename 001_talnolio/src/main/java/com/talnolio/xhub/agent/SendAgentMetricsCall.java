/*
 * Adapts the agent-metrics send of MetricsReporter into a ThrowingFunction for the Retrier built
 * in scheduleAgentMetrics. invoke ignores its argument and calls the reporter through the static
 * invokeSendAgentMetrics bridge, because sendAgentMetrics is private. It rethrows any failure
 * unchanged and returns null on success.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;

final class SendAgentMetricsCall implements ThrowingFunction {
    private final MetricsReporter reporter;
    private final Optional metrics;

    private SendAgentMetricsCall(final MetricsReporter reporter, final Optional metrics) {
        this.reporter = reporter;
        this.metrics = metrics;
    }

    @Override
    public Object invoke(final Object o) {
        try {
            MetricsReporter.invokeSendAgentMetrics(reporter, metrics);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        return null;
    }

    public static ThrowingFunction of(final MetricsReporter reporter, final Optional metrics) {
        return new SendAgentMetricsCall(reporter, metrics);
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
