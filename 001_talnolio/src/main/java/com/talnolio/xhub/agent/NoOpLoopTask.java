/*
 * Loop task whose work step does nothing and returns at once.
 */
package com.talnolio.xhub.agent;

public class NoOpLoopTask extends PermitLoop {
  @Override
  void doWork() {
    
  }
}
