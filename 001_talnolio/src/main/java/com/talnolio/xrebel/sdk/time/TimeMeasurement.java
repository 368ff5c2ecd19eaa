package com.talnolio.xrebel.sdk.time;

/**
 * When something started (wall clock) and how long it took.
 */
public final class TimeMeasurement {
  public final long startTimeInMillis;
  public final long durationInNanos;

  public TimeMeasurement(long startTimeInMillis, long durationInNanos) {
    this.startTimeInMillis = startTimeInMillis;
    this.durationInNanos = durationInNanos;
  }

  @Override
  public String toString() {
    return "TimeMeasurement{start=" + startTimeInMillis + ", durationInNanos=" + durationInNanos + "}";
  }
}
