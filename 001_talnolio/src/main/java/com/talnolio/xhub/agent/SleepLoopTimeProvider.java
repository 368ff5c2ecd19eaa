/*
 * Time provider whose shared loop parks for a fixed interval on each pass; startLoop must run
 * before any instance is built, because the constructor passes on whatever loop the static field
 * holds at that moment.
 */
package com.talnolio.xhub.agent;

public class SleepLoopTimeProvider extends ThreadedTimeProvider {

  private static PermitLoop loop;
  private static Thread thread;

  public SleepLoopTimeProvider() {
    super(loop);
  }

  /**
   * The interval is passed to parkNanos, so it is in nanoseconds; each call replaces the static
   * fields and starts another daemon thread.
   */
  public static void startLoop(long sleepInterval) {
    loop = new ParkLoopTask(sleepInterval);
    thread = new Thread(loop, "SleepLoopTime");
    thread.setDaemon(true);
    thread.start();
  }

}
