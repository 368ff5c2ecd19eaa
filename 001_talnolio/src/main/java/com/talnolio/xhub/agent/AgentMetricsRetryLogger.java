/*
 * Singleton failure listener that writes one error line per failed attempt to the logger shared
 * with MetricsReporter, numbering the line with tryCount; scheduleAgentMetrics passes it to its
 * Retrier.
 */
package com.talnolio.xhub.agent;

final class AgentMetricsRetryLogger implements FailedAttemptListener {
    private static final AgentMetricsRetryLogger INSTANCE = new AgentMetricsRetryLogger();

    private AgentMetricsRetryLogger() {
    }

    @Override
    public void onFailedAttempt(final int totalTries, final int tryCount) {
        MetricsReporter.LOG.error("Failed attempt #" + tryCount + " to send metrics to server.");
    }

    public static FailedAttemptListener getInstance() {
        return INSTANCE;
    }
}
