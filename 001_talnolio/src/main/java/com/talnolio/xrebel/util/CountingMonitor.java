package com.talnolio.xrebel.util;

/**
 * A per-thread nesting count: active on a thread between its outermost enter and the matching exit.
 */
public class CountingMonitor {

  private final ThreadLocal<int[]> depth = new ThreadLocal<int[]>() {
    @Override
    protected int[] initialValue() {
      return new int[1];
    }
  };

  public void enter() {
    depth.get()[0]++;
  }

  /**
   * An exit without an enter leaves the count at zero.
   */
  public void exit() {
    int[] count = depth.get();
    if (count[0] > 0) {
      count[0]--;
    }
  }

  public boolean isActive() {
    return depth.get()[0] > 0;
  }
}
