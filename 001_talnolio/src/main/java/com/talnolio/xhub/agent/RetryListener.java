package com.talnolio.xhub.agent;

/**
 * Told about one attempt of a RetryingFunction. attemptNo is the retry number, starting at 1.
 */
public interface RetryListener {
  void onAttempt(int maxRetries, int attemptNo);
}
