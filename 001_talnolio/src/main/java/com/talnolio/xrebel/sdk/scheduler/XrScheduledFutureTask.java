package com.talnolio.xrebel.sdk.scheduler;

/**
 * Added to ScheduledThreadPoolExecutor$ScheduledFutureTask: the task it runs and its schedule.
 */
public interface XrScheduledFutureTask {

  /**
   * The Runnable or Callable the task wraps, or null.
   */
  Object __xr__unwrap();

  long __xr__getPeriod();

  long __xr__getInitialDelay();
}
