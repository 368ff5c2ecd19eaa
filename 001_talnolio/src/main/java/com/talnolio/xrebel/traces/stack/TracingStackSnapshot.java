/*
 * Holds a stack snapshot taken from a call trace as parallel arrays of method ids, line numbers,
 * times and counts, together with the root method info.
 */
package com.talnolio.xrebel.traces.stack;

import com.talnolio.xrebel.traces.RootMethodInfo;
import com.talnolio.xrebel.traces.StackSnapshot;

/**
 * Traces - implementation of {@link com.talnolio.xrebel.traces.StackSnapshot}
 */
public class TracingStackSnapshot implements StackSnapshot {

  public final long[] ids;
  public final int[] lines;
  public final int size;
  public final long[] times;
  public final int[] counts;

  private final RootMethodInfo rootMethod;

  /**
   * The arrays are stored as passed, not copied, so later changes by the caller show through; size
   * is kept apart from the array lengths.
   */
  public TracingStackSnapshot(long[] ids, int[] lines, int size, long[] times, int[] counts, RootMethodInfo rootMethodInfo) {
    this.ids = ids;
    this.lines = lines;
    this.size = size;
    this.times = times;
    this.counts = counts;
    this.rootMethod = rootMethodInfo;
  }
}
