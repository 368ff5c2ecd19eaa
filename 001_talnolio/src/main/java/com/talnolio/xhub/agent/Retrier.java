package com.talnolio.xhub.agent;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs a call on a pool in the background, up to times attempts in total, delay milliseconds apart.
 * Each failed attempt, the first one included, is reported to the listener; the result is dropped.
 */
public final class Retrier<T> {

  private static final FailedAttemptListener NO_LISTENER = new FailedAttemptListener() {
    @Override
    public void onFailedAttempt(int totalTries, int tryCount) {
    }
  };

  private final ThrowingFunction<T, ?, ?> call;
  private int times = 1;
  private long delay;
  private FailedAttemptListener listener = NO_LISTENER;

  private Retrier(ThrowingFunction<T, ?, ?> call) {
    this.call = call;
  }

  public static <T> Retrier<T> of(ThrowingFunction<T, ?, ?> call) {
    return new Retrier<T>(call);
  }

  public Retrier<T> times(int times) {
    this.times = times;
    return this;
  }

  public Retrier<T> delay(long delayMillis) {
    this.delay = delayMillis;
    return this;
  }

  public Retrier<T> listener(FailedAttemptListener listener) {
    this.listener = listener;
    return this;
  }

  public Retrier<T> build() {
    return this;
  }

  /**
   * Schedules the first attempt at once and returns.
   */
  public void start(ScheduledExecutorService pool, T arg) {
    final AtomicInteger tryCount = new AtomicInteger();
    RetryingFunctions.retrying(new ThrowingFunction<T, Object, Exception>() {
      @Override
      public Object invoke(T t) throws Exception {
        int attempt = tryCount.incrementAndGet();
        try {
          return call.invoke(t);
        }
        catch (Exception e) {
          listener.onFailedAttempt(times, attempt);
          throw e;
        }
      }
    })
      .withMaxRetries(times - 1)
      .withRetryDelayMillis(delay)
      .build()
      .scheduleRetry(pool, arg);
  }
}
