/*
 * An action that returns a value and may throw `E`, which `Privileged.callChecked` rethrows
 * unwrapped.
 */
package com.talnolio.xhub.agent;

public interface ThrowingCallable<T, E extends Exception> {
  T call() throws E;
}
