/*
 * Entry point for retrying: wraps a delegate in a RetryingFunctionBuilder, whose build() creates
 * the RetryingFunction.
 */
package com.talnolio.xhub.agent;

public final class RetryingFunctions {

  private RetryingFunctions() {}

  public static <T, R, E extends Exception> RetryingFunctionBuilder<T, R, E> retrying(ThrowingFunction<T, R, E> delegate) {
    return new RetryingFunctionBuilder<T, R, E>(delegate);
  }
}
