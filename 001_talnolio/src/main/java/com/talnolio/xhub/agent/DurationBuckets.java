/*
 * Sorts IO queries into 24 numbered buckets by duration in milliseconds, with powers of two as the
 * bucket upper bounds, using a Guava range map that each instance builds once in its constructor.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.collect.Range;
import com.talnolio.xhub.agent.bundled.com.google.common.collect.RangeMap;
import com.talnolio.xhub.agent.bundled.com.google.common.collect.TreeRangeMap;
import com.talnolio.xhub.agent.bundled.com.google.common.math.LongMath;
import com.talnolio.xrebel.sdk.io.IOQuery;

import java.util.concurrent.TimeUnit;

public class DurationBuckets {
  /**
   * Holds 2^1 through 2^23, that is 2, 4, and so on up to 8388608, giving 23 upper bounds.
   */
  private static final long[] BUCKET_BOUNDS = powersOfTwo(1, 23);


  private final RangeMap<Long, Integer> buckets;

  public DurationBuckets() {
    final long[] bounds = BUCKET_BOUNDS;
    buckets = TreeRangeMap.create();
    long div = java.lang.Long.MIN_VALUE;
    // Bucket 0 covers everything up to 2 ms, and bucket x covers (2^x, 2^(x+1)]. The final put
    // adds bucket 23 for values above 8388608 ms, so every long value falls in some bucket. For
    // example, 5 ms lies in (4, 8], which is bucket 2.
    for (int x = 0; x < bounds.length; x++) {
      final long m = bounds[x];
      if (x == 0) {
        buckets.put(Range.atMost(m), x);
      } else {
        buckets.put(Range.openClosed(div, m), x);
      }
      div = m;
    }
    buckets.put(Range.greaterThan(div), bounds.length);
  }

  public Integer bucketOf(final IOQuery query) {
    return bucketFor(durationMillis(query));
  }

  private Integer bucketFor(final Long duration) {
    final Integer bucket = buckets.get(duration);
    if (bucket == null) {
      throw new IllegalArgumentException(String.format("No bucket for value: %s", duration));
    } else {
      return bucket;
    }
  }

  /**
   * The conversion truncates, so 5,999,999 ns becomes 5 ms.
   */
  private static Long durationMillis(final IOQuery query) {
    return TimeUnit.MILLISECONDS.convert(query.duration, TimeUnit.NANOSECONDS);
  }

  private static long[] powersOfTwo(final int start, final int end) {
    final long[] bounds = new long[(end - start) + 1];
    for (int x = start; x <= end; x++) {
      bounds[x - start] = LongMath.pow(2, x);
    }
    return bounds;
  }

}
