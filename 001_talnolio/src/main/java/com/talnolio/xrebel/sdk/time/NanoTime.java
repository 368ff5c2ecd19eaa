package com.talnolio.xrebel.sdk.time;

/**
 * Reads System.nanoTime directly; start and stop do nothing.
 */
public class NanoTime implements TimeProvider {

  @Override
  public void start() {
  }

  @Override
  public void stop() {
  }

  @Override
  public long getTime() {
    return System.nanoTime();
  }
}
