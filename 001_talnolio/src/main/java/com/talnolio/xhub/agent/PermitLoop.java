/*
 * Runnable worker loop gated by a permit counter. release adds a permit and wakes the loop, run
 * blocks while fewer than one permit exists and then calls doWork, and acquire takes a permit
 * away. lastTick records recent activity in nanoseconds for callers reading getLastTick.
 */
package com.talnolio.xhub.agent;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract  class PermitLoop implements Runnable {

  private volatile long lastTick = System.nanoTime();
  private final Lock lock = new ReentrantLock();

  private final Condition notEmpty = lock.newCondition();
  private volatile int permits = 0;
  private volatile boolean running = true;

  public void release() {
    updateTimestamp();
    lock.lock();
    try {
      permits++;
      notEmpty.signal();
    } finally {
      lock.unlock();
    }
  }

  private void updateTimestamp() {
    final long nanoTime = System.nanoTime();
    // Moves lastTick forward only when more than 10,000 ns have passed since the last recorded
    // tick.
    if (nanoTime - lastTick > 10_000) {
      lastTick = nanoTime;
    }
  }

  public void acquire() {
    lock.lock();
    try {
      permits--;
      updateTimestamp();
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void run() {
    while (running) {
      // run does not decrement permits itself, so the loop keeps calling doWork while permits
      // stays at one or more.
      if (permits < 1) {
        lock.lock();
        try {
          while (permits < 1) {
            try {
              notEmpty.await();
            } catch (final InterruptedException e) {

            }
          }
        } finally {
          lock.unlock();
        }
      }
      updateTimestamp();
      doWork();
    }
  }

  public long getLastTick() {
    return lastTick;
  }

  abstract void doWork();

}
