package com.talnolio.xrebel.util;

/**
 * Tells the patched SecurityManager.checkPermission (see SecurityManagerPatcher) to return early
 * on this thread. SecurityController switches it on and off around the agent's own work. Loaded
 * from the bootstrap path, so java.base can call it.
 */
public class SecurityManagerMonitor {

  private static final ThreadLocal<Boolean> active = new ThreadLocal<Boolean>();

  public static boolean isActive() {
    return active.get() != null;
  }

  /**
   * Returns the state before the call, so that a caller can put it back.
   */
  public static boolean setActive(boolean value) {
    boolean was = isActive();
    if (value) {
      active.set(Boolean.TRUE);
    }
    else {
      active.remove();
    }
    return was;
  }
}
