/*
 * Outcome of one attempt. Success and Invalid both carry the produced value, but only Success
 * reports isSuccess. Failure rethrows its checked exception from getValue, and RuntimeFailure
 * rethrows its unchecked one. RetryingFunction uses isSuccess to decide whether to retry and
 * getValue to return or throw the final outcome.
 */
package com.talnolio.xhub.agent;

public interface Result<R, E extends Exception> {

  boolean isSuccess();

  R getValue() throws E;

  public static class Success<R, E extends Exception> implements Result<R, E> {

    final R value;

    public Success(R value) {
      this.value = value;
    }

    public boolean isSuccess() {
      return true;
    }

    public R getValue() {
      return value;
    }
  }

  public static class Invalid<R, E extends Exception> implements Result<R, E> {

    /**
     * getValue still returns the rejected value, so a result that failed validation on the last
     * attempt reaches the caller unchanged.
     */
    final R value;

    public Invalid(R value) {
      this.value = value;
    }

    public boolean isSuccess() {
      return false;
    }

    public R getValue() {
      return value;
    }
  }

  public static class Failure<R, E extends Exception> implements Result<R, E> {

    final E exception;

    public Failure(E exception) {
      this.exception = exception;
    }

    public boolean isSuccess() {
      return false;
    }

    public R getValue() throws E {
      throw exception;
    }
  }

  public static class RuntimeFailure<R, E extends Exception> implements Result<R, E> {

    final RuntimeException exception;

    public RuntimeFailure(RuntimeException exception) {
      this.exception = exception;
    }

    public boolean isSuccess() {
      return false;
    }

    public R getValue() {
      throw exception;
    }
  }
}
