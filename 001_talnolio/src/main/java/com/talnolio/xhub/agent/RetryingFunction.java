/*
 * Wraps a throwing function so that failed or rejected calls are repeated up to maxRetries more
 * times. The repeats run either synchronously in invoke, with sleeps between attempts, or
 * asynchronously through scheduleRetry on an executor. Each attempt becomes a Result that
 * separates success, a value the validator rejected, a checked failure and an unchecked one. The
 * retry listener hears of each attempt before it runs and the success or failure listener after it
 * ends, but none hears of the first attempt.
 */
package com.talnolio.xhub.agent;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RetryingFunction<T, R, E extends Exception> implements ThrowingFunction<T, R, E> {

  private final ThrowingFunction<T, R, E> delegate;
  private final int maxRetries;
  private final long retryDelayMillis;
  private Validator<R> validator;
  private final RetryListener retryListener;
  private final RetryListener successListener;
  private final RetryListener failureListener;

  public RetryingFunction(RetryingFunctionBuilder<T, R, E> builder, Validator<R> validator) {
    this.delegate = builder.delegate;
    this.maxRetries = builder.maxRetries;
    this.retryDelayMillis = builder.retryDelayMillis;
    this.validator = validator;
    this.retryListener = builder.retryListener;
    this.successListener = builder.successListener;
    this.failureListener = builder.failureListener;
  }

  /**
   * Invokes the delegate with retries and optional result validation.
   */
  @Override
  public R invoke(T t) throws E {
    // getValue either returns the last value, including a rejected one, or throws the last
    // exception.
    return attemptWithRetries(t).getValue();
  }

  private Result<R, E> attemptWithRetries(T t) {
    Result<R, E> result = attempt(t, 0);
    // Example: with maxRetries 4 the first call is attempt 0 and the loop can run attempts 1 to 4,
    // five calls in all, stopping at the first success.
    int retriesLeft = maxRetries;
    boolean interrupted = false;
    while (!result.isSuccess() && retriesLeft > 0) {
      retriesLeft--;

      if (retryDelayMillis > 0) {
        try {
          Thread.sleep(retryDelayMillis);
        } catch (InterruptedException e) {
          // An interrupt only cuts the current delay short. The flag is restored once the retries
          // end and the next attempt still runs.
          interrupted = true;
        }
      }

      result = attempt(t, maxRetries - retriesLeft);
    }

    if (interrupted) {
      Thread.currentThread().interrupt();
    }

    return result;
  }

  private Result<R, E> attempt(T t, int retryCount) {
    Result<R, E> result;

    if (retryCount > 0) {
      retryListener.onAttempt(maxRetries, retryCount);
    }

    try {
      R r = delegate.invoke(t);

      // With no validator every normally returned value counts as success, including null.
      if (validator != null && !validator.validate(r)) {
        result = new Result.Invalid<R, E>(r);
      }
      else {
        result = new Result.Success<R, E>(r);
      }
    }
    catch (RuntimeException e) {
      // A raw cast is needed because RuntimeFailure is built with the caller's type parameters but
      // stores a plain RuntimeException; getValue throws it unchanged.
      result = (Result) new Result.RuntimeFailure<R, E>(e);
    }
    catch (Exception e) {
      try {
        result = new Result.Failure<R, E>((E) e);
      }
      catch (ClassCastException cce) {
        // the exception is not of type E, so it is wrapped as a runtime failure
        result = (Result) new Result.RuntimeFailure<R, E>(new RuntimeException(e));
      }
    }

    if (retryCount > 0) {
      (result.isSuccess() ? successListener : failureListener).onAttempt(maxRetries, retryCount);
    }

    return result;
  }

  public void scheduleRetry(ScheduledExecutorService pool, T t) {
    // The first task runs at once with the full retry count. Each failed run schedules a fresh
    // task with one retry fewer after retryDelayMillis, so attempts are numbered 0 to maxRetries
    // just as in invoke.
    pool.schedule(new RetryTask(pool, t, maxRetries), 0L, TimeUnit.MILLISECONDS);
  }

  private final class RetryTask implements Runnable {

    private final ScheduledExecutorService pool;
    private final T t;
    private final int retriesLeft;

    private RetryTask(ScheduledExecutorService pool, T t, int retriesLeft) {
      this.pool = pool;
      this.t = t;
      this.retriesLeft = retriesLeft;
    }

    @Override
    public void run() {
      Result<R, E> result = attempt(t, maxRetries - retriesLeft);

      // Nothing is returned or thrown to the caller here; the outcome is seen only through the
      // listeners.
      if (!result.isSuccess() && retriesLeft > 0) {
        pool.schedule(new RetryTask(pool, t, retriesLeft - 1), retryDelayMillis, TimeUnit.MILLISECONDS);
      }
    }
  }
}
