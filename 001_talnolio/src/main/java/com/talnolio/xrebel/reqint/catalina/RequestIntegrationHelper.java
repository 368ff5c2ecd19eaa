package com.talnolio.xrebel.reqint.catalina;

/**
 * Per-thread flags shared by the patched Catalina valves, so that the host valve and the context
 * valve fire the request events once per request. Named from the injected code.
 */
public class RequestIntegrationHelper {

  private static final ThreadLocal<Boolean> integrationFired = new ThreadLocal<Boolean>();
  private static final ThreadLocal<Boolean> rawFired = new ThreadLocal<Boolean>();

  /**
   * Whether fireBeforeRequest ran and fireRequestFinally is still due on this thread.
   */
  public static boolean isIntegrationFired() {
    return Boolean.TRUE.equals(integrationFired.get());
  }

  public static void setIntegrationFired(boolean fired) {
    integrationFired.set(fired);
  }

  /**
   * Whether the host valve already fired the raw request on this thread.
   */
  public static boolean isRawFired() {
    return Boolean.TRUE.equals(rawFired.get());
  }

  public static void setRawFired(boolean fired) {
    rawFired.set(fired);
  }
}
