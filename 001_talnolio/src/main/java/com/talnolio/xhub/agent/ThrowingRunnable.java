/*
 * An action that returns nothing and may throw `E`, adapted by `Privileged.runChecked`.
 */
package com.talnolio.xhub.agent;

public interface ThrowingRunnable<E extends Exception> {
  void runThrowing() throws E;

}
