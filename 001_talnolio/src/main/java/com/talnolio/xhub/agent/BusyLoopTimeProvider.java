/*
 * Time provider backed by one static loop thread that every instance shares; its work step yields,
 * except on Windows, where it does nothing.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.apache.commons.lang3.SystemUtils;

public class BusyLoopTimeProvider extends ThreadedTimeProvider {

  private static final PermitLoop loop;
  private static final Thread thread;
  static {
    loop = SystemUtils.IS_OS_WINDOWS ? new NoOpLoopTask() : new YieldLoopTask();
    thread = new Thread(loop, "BusyLoopTime");
  }

  public BusyLoopTimeProvider() {
    super(loop);
  }

  /**
   * Call this only once, because a Java thread cannot be started twice; the daemon flag lets the
   * JVM exit while the loop still runs.
   */
  public static void startThread() {
    thread.setDaemon(true);
    thread.start();
  }

}
