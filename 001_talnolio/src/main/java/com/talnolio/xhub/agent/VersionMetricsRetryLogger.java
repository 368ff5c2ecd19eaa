/*
 * Singleton failure listener for scheduleVersionMetrics that writes one error line per failed
 * attempt, numbered by tryCount, through MetricsReporter.LOG.
 */
package com.talnolio.xhub.agent;

final class VersionMetricsRetryLogger implements FailedAttemptListener {
    private static final VersionMetricsRetryLogger INSTANCE = new VersionMetricsRetryLogger();

    private VersionMetricsRetryLogger() {
    }

    @Override
    public void onFailedAttempt(final int totalTries, final int tryCount) {
        MetricsReporter.LOG.error("Failed attempt #" + tryCount + " to send metrics to server.");
    }

    public static FailedAttemptListener getInstance() {
        return INSTANCE;
    }
}
