package com.talnolio.xrebel.async.sdk;

import java.util.concurrent.Future;

/**
 * The future whose task runs on the current thread. The patched FutureTask sets it when its run
 * starts and removes it when run ends, so async work started inside is keyed by that future.
 */
public class FuturesRegistry {

  private static final ThreadLocal<Future<?>> current = new ThreadLocal<Future<?>>();

  public static void set(Future<?> future) {
    current.set(future);
  }

  public static void remove() {
    current.remove();
  }

  public static Future<?> get() {
    return current.get();
  }
}
