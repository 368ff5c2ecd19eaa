/*
 * Makes the agent's jar file read-only and back again, keeping one volatile flag so that unlock
 * acts only after a successful lock call.
 */
package com.talnolio.xrebel.util;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.AgentLocator;
import com.talnolio.xrebel.logging.EarlyLogger;

import java.io.File;

@Singleton
public class AgentLocker {

  private static final EarlyLogger log = EarlyLogger.getInstance();
  private static volatile boolean locked = false;

  public static void lock() {
    File jarPath = AgentLocator.getJarPath();
    try {
      jarPath.setWritable(false);
      locked = true;
    } catch (Exception e) {
      // Any exception, such as a null jar path, leaves the flag false, so a later unlock does
      // nothing.
      locked = false;
      log.warn("Failed to lock agent. " + e.getMessage());
    }
  }

  public static void unlock() {
    if (!locked) {
      return;
    }
    try {
      AgentLocator.getJarPath().setWritable(true);
      locked = false;
    } catch (Exception e) {
      log.warn("Failed to unlock agent. " + e.getMessage());
    }
  }

}
