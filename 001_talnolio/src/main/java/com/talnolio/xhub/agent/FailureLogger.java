/*
 * Stateless singleton listener that logs a warning with the attempt number; RetryingFunction calls
 * it before each retry attempt runs.
 */
package com.talnolio.xhub.agent;

final class FailureLogger implements RetryListener {

  private static final FailureLogger INSTANCE = new FailureLogger();

  private FailureLogger() {}

  public static RetryListener getInstance() {
    return INSTANCE;
  }

  @Override
  public void onAttempt(int maxRetries, int attemptNo) {
    SnapshotDelivery.log.warn("Failure during the updates delivery after attempt #{}.", attemptNo);
  }
}
