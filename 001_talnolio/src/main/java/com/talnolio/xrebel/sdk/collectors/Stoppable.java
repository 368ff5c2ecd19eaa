package com.talnolio.xrebel.sdk.collectors;

/**
 * A collector that must be stopped together with the context that holds it.
 */
public interface Stoppable {
  void stop();
}
