package com.talnolio.xhub.agent;

/**
 * Told about each failed attempt of a Retrier. tryCount starts at 1 and reaches totalTries on the
 * last attempt.
 */
public interface FailedAttemptListener {
  void onFailedAttempt(int totalTries, int tryCount);
}
