/*
 * Time provider that reads the last tick of a PermitLoop; start calls the loop's release and stop
 * calls its acquire, and the atomic flag turns repeated calls into no-ops, so releases and
 * acquires alternate.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.sdk.time.TimeProvider;

import java.util.concurrent.atomic.AtomicBoolean;

public class ThreadedTimeProvider implements TimeProvider {

  private final PermitLoop loop;

  private final AtomicBoolean running = new AtomicBoolean(false);

  public ThreadedTimeProvider(PermitLoop loop) {
    super();
    this.loop = loop;
  }

  @Override
  public final void start() {
    if (running.compareAndSet(false, true)) {
      loop.release();
    }
  }

  @Override
  public final void stop() {
    if (running.compareAndSet(true, false)) {
      loop.acquire();
    }
  }

  @Override
  public final long getTime() {
    return loop.getLastTick();
  }

}
