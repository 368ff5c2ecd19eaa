/*
 * One way to get a throwable's stack trace; DefaultThrowableStackTraceProvider reads it directly.
 */
package com.talnolio.xrebel.logging.sdk;

public interface ThrowableStackTraceProvider {

  StackTraceElement[] getStackTrace(Throwable t);
}
