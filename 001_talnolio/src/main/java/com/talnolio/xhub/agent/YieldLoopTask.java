/*
 * Loop task whose work step yields the processor to other runnable threads, a hint the scheduler
 * may ignore.
 */
package com.talnolio.xhub.agent;

public class YieldLoopTask extends PermitLoop {
  @Override
  void doWork() {
    Thread.yield();
  }
}
