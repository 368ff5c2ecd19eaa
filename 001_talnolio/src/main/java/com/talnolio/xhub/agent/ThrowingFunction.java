package com.talnolio.xhub.agent;

/**
 * A function that may throw a checked exception.
 */
public interface ThrowingFunction<T, R, E extends Exception> {

  /**
   * Like a one-argument function, but may throw the checked E.
   */
  R invoke(T t) throws E;
}
