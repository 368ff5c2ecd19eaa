package com.talnolio.xrebel.sdk.collectors;

/**
 * Wall-clock time for request start and end.
 */
public class TimeProviderMillis {

  public static long getCurrentTime() {
    return System.currentTimeMillis();
  }
}
