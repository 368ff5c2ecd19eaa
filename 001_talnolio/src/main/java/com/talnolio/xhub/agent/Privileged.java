/*
 * Runs privileged actions through a replaceable `PrivilegedRunner`, which defaults to
 * `AccessController`. `useUnrestricted` switches every later call in the process to
 * `UnrestrictedPrivilegedRunner`. `runAction` and `runChecked` adapt actions that return nothing.
 * `callChecked` unwraps `PrivilegedActionException` so callers see the action's own exception
 * type.
 */
package com.talnolio.xhub.agent;

import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class Privileged {

  /**
   * Volatile, so a switch made by `useUnrestricted` is seen by every thread on its next call.
   */
  private static volatile PrivilegedRunner runner = new DefaultPrivilegedRunner();

  public static void useUnrestricted() {
    runner = new UnrestrictedPrivilegedRunner();
  }

  public static <T> T runPrivileged(PrivilegedAction<T> action) {
    return runner.runPrivileged(action);
  }

  public static void runAction(SimpleAction action) {
    runPrivileged(() -> {
      action.run();
      return (Void) null;
    });
  }

  public static <T, E extends Exception> T callChecked(ThrowingCallable<T, E> action) throws E {
    try {
      return runner.runPrivileged((PrivilegedExceptionAction<T>) () -> action.call());
    } catch (PrivilegedActionException err) {
      // The exception thrown by the action is taken out of the wrapper and rethrown to the caller
      // as `E`.
      Exception wrapped = err.getException();
      try {
        @SuppressWarnings("unchecked")
        E t = (E) wrapped;
        throw t;
      } catch (ClassCastException castErr) {
        throw new RuntimeException("Unexpected exception type", wrapped);
      }
    }
  }

  public static <E extends Exception> void runChecked(ThrowingRunnable<E> action) throws E {
    callChecked(() -> {
      action.runThrowing();
      return null;
    });
  }
}
