/*
 * Supplies a throwable's stack trace straight from Throwable.getStackTrace, with no filtering.
 */
package com.talnolio.xrebel.logging.sdk;

public class DefaultThrowableStackTraceProvider implements ThrowableStackTraceProvider {

  @Override
  public StackTraceElement[] getStackTrace(Throwable t) {
    return t.getStackTrace();
  }
}
