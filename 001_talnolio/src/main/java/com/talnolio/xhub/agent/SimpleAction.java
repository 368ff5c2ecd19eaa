/*
 * An action that takes nothing and returns nothing, run by `Privileged.runAction`.
 */
package com.talnolio.xhub.agent;

public interface SimpleAction {
  void run();
}
