package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.collect.Range;
import com.talnolio.xhub.agent.bundled.com.google.common.collect.RangeMap;
import com.talnolio.xhub.agent.bundled.com.google.common.collect.TreeRangeMap;
import com.talnolio.xhub.agent.bundled.com.google.common.math.LongMath;

/**
 * Maps an event to the range its value falls in. With upper bounds b0 < b1 < ..., range 0 holds
 * everything up to b0, range x holds (b(x-1), bx], and the last range everything above.
 */
public abstract class SnapshotBucketRanges implements KeyMapper<EventKey, Integer> {

  private final RangeMap<Long, Integer> ranges = TreeRangeMap.create();

  public SnapshotBucketRanges(long[] upperBounds) {
    long previous = Long.MIN_VALUE;
    for (int x = 0; x < upperBounds.length; x++) {
      if (x == 0) {
        ranges.put(Range.atMost(upperBounds[x]), x);
      } else {
        ranges.put(Range.openClosed(previous, upperBounds[x]), x);
      }
      previous = upperBounds[x];
    }
    ranges.put(upperBounds.length == 0 ? Range.<Long>all() : Range.greaterThan(previous), upperBounds.length);
  }

  protected abstract Long extractValue(EventKey key);

  @Override
  public Integer map(EventKey event) {
    Long value = extractValue(event);
    return ranges.get(value != null ? value : 0L);
  }

  /**
   * 2^start, 2^(start+1), ... 2^end.
   */
  public static long[] powersOfTwo(int start, int end) {
    final long[] bounds = new long[(end - start) + 1];
    for (int x = start; x <= end; x++) {
      bounds[x - start] = LongMath.pow(2, x);
    }
    return bounds;
  }
}
