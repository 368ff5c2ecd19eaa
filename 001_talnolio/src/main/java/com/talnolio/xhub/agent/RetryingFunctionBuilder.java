package com.talnolio.xhub.agent;

/**
 * Settings of a RetryingFunction. Without settings the delegate runs once, and every listener does
 * nothing.
 */
public class RetryingFunctionBuilder<T, R, E extends Exception> {

  private static final RetryListener NO_LISTENER = new RetryListener() {
    @Override
    public void onAttempt(int maxRetries, int attemptNo) {
    }
  };

  final ThrowingFunction<T, R, E> delegate;
  int maxRetries;
  long retryDelayMillis;
  RetryListener retryListener = NO_LISTENER;
  RetryListener successListener = NO_LISTENER;
  RetryListener failureListener = NO_LISTENER;

  RetryingFunctionBuilder(ThrowingFunction<T, R, E> delegate) {
    this.delegate = delegate;
  }

  public RetryingFunctionBuilder<T, R, E> withMaxRetries(int maxRetries) {
    this.maxRetries = maxRetries;
    return this;
  }

  public RetryingFunctionBuilder<T, R, E> withRetryDelayMillis(long retryDelayMillis) {
    this.retryDelayMillis = retryDelayMillis;
    return this;
  }

  /**
   * Called before each retry.
   */
  public RetryingFunctionBuilder<T, R, E> withRetryListener(RetryListener retryListener) {
    this.retryListener = retryListener;
    return this;
  }

  /**
   * Called when a retry succeeds.
   */
  public RetryingFunctionBuilder<T, R, E> withSuccessListener(RetryListener successListener) {
    this.successListener = successListener;
    return this;
  }

  /**
   * Called when a retry fails.
   */
  public RetryingFunctionBuilder<T, R, E> withFailureListener(RetryListener failureListener) {
    this.failureListener = failureListener;
    return this;
  }

  /**
   * Every result is accepted.
   */
  public RetryingFunction<T, R, E> build() {
    return new RetryingFunction<T, R, E>(this, null);
  }
}
