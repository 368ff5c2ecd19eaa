package com.talnolio.xrebel.sdk.time;

/**
 * Clock used to time the nodes of a call trace. start and stop bracket the trace; getTime returns
 * the current reading in nanoseconds.
 */
public interface TimeProvider {
  void start();

  void stop();

  long getTime();
}
