/*
 * Stateless singleton listener that logs at debug level, with the attempt number, when a retried
 * delivery attempt succeeds.
 */
package com.talnolio.xhub.agent;

final class SuccessLogger implements RetryListener {

  private static final SuccessLogger INSTANCE = new SuccessLogger();

  private SuccessLogger() {}

  public static RetryListener getInstance() {
    return INSTANCE;
  }

  @Override
  public void onAttempt(int maxRetries, int attemptNo) {
    SnapshotDelivery.log.debug("Successfully delivered updates after {} attempts.", attemptNo);
  }
}
