package com.talnolio.xrebel.sdk.traces;

/**
 * Decides which classes get method tracing.
 */
public interface TracingFilter {

  /**
   * @param name class name, with dots or slashes
   */
  boolean isTracedClass(String name);
}
