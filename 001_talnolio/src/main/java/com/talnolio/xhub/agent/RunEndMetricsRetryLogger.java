/*
 * Singleton failure listener for scheduleRunEndMetrics that writes one error line per failed
 * attempt, numbered by tryCount, to MetricsReporter.LOG.
 */
package com.talnolio.xhub.agent;

final class RunEndMetricsRetryLogger implements FailedAttemptListener {
    private static final RunEndMetricsRetryLogger INSTANCE = new RunEndMetricsRetryLogger();

    private RunEndMetricsRetryLogger() {
    }

    @Override
    public void onFailedAttempt(final int totalTries, final int tryCount) {
        MetricsReporter.LOG.error("Failed attempt #" + tryCount + " to send metrics to server.");
    }

    public static FailedAttemptListener getInstance() {
        return INSTANCE;
    }
}
