/*
 * Singleton failure listener for scheduleAppMetrics that logs an error line for each failed
 * attempt, numbered by tryCount, through MetricsReporter.LOG.
 */
package com.talnolio.xhub.agent;

final class AppMetricsRetryLogger implements FailedAttemptListener {
    private static final AppMetricsRetryLogger INSTANCE = new AppMetricsRetryLogger();

    private AppMetricsRetryLogger() {
    }

    @Override
    public void onFailedAttempt(final int totalTries, final int tryCount) {
        MetricsReporter.LOG.error("Failed attempt #" + tryCount + " to send metrics to server.");
    }

    public static FailedAttemptListener getInstance() {
        return INSTANCE;
    }
}
