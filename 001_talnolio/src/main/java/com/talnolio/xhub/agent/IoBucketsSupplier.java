/*
 * Stateless default IO bucket bounds, shared as one instance; every get call builds a fresh array
 * with SnapshotBucketRanges.powersOfTwo(1, 12).
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Supplier;

final class IoBucketsSupplier implements Supplier<long[]> {

  private static final IoBucketsSupplier INSTANCE = new IoBucketsSupplier();

  private IoBucketsSupplier() {
    // NOP
  }

  @Override
  public long[] get() {
    return SnapshotBucketRanges.powersOfTwo(1, 12);
  }

  public static Supplier<long[]> instance() {
    return INSTANCE;
  }

}
