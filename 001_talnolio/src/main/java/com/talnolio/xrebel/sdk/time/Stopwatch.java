package com.talnolio.xrebel.sdk.time;

/**
 * Starts when created. Injected code names it without a package, so it stays public with a no-arg
 * constructor. Each stop returns the time from creation until that call.
 */
public class Stopwatch {
  private final long startTimeInMillis;
  private final long startNanos;

  public Stopwatch() {
    this.startTimeInMillis = System.currentTimeMillis();
    this.startNanos = System.nanoTime();
  }

  public TimeMeasurement stop() {
    return new TimeMeasurement(startTimeInMillis, System.nanoTime() - startNanos);
  }
}
