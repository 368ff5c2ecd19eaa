/*
 * Stateless default latency bucket bounds, shared as one instance; every get call builds a fresh
 * array with SnapshotBucketRanges.powersOfTwo(6, 23).
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Supplier;

final class LatencyBucketsSupplier implements Supplier<long[]> {

  private static final LatencyBucketsSupplier INSTANCE = new LatencyBucketsSupplier();

  private LatencyBucketsSupplier() {
  }

  @Override
  public long[] get() {
    return SnapshotBucketRanges.powersOfTwo(6, 23);
  }

  public static Supplier<long[]> instance() {
    return INSTANCE;
  }

}
