package com.talnolio.xrebel.logging.sdk;

/**
 * Tells whether the current thread belongs to the error reporter, so its own HTTP calls are not
 * recorded.
 */
public class BugsnagThreadIdentifier {

  public static boolean isBugsnagThread() {
    return Thread.currentThread().getName().toLowerCase().contains("bugsnag");
  }
}
