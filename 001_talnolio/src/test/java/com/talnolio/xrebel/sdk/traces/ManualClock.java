package com.talnolio.xrebel.sdk.traces;

import com.talnolio.xrebel.sdk.time.TimeProvider;

/** A clock moved by hand, in nanoseconds, for the trace tree tests. */
public class ManualClock implements TimeProvider {
  public long now;

  public ManualClock(long now) {
    this.now = now;
  }

  @Override
  public void start() {
  }

  @Override
  public void stop() {
  }

  @Override
  public long getTime() {
    return now;
  }
}
