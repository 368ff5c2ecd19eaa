/*
 * Loop task whose work step parks the loop thread for the given number of nanoseconds; parkNanos
 * may return early.
 */
package com.talnolio.xhub.agent;

import java.util.concurrent.locks.LockSupport;

public class ParkLoopTask extends PermitLoop {

  private final long nanos;

  public ParkLoopTask(long nanos) {
    super();
    this.nanos = nanos;
  }

  @Override
  void doWork() {
    LockSupport.parkNanos(nanos);
  }

}
