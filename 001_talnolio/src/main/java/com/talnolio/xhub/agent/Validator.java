package com.talnolio.xhub.agent;

/**
 * Decides whether a result of a RetryingFunction is good; a rejected result is retried.
 */
public interface Validator<R> {
  boolean validate(R result);
}
