/*
 * Bucket ranges keyed on an event's IO count, using the configured bounds or else those from
 * IoBucketsSupplier.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;

public class IoBuckets extends SnapshotBucketRanges {

  public IoBuckets(Optional<long[]> configured) {
    super(configured.or(IoBucketsSupplier.instance()));
  }

  @Override
  protected Long extractValue(EventKey key) {
    return key.ioCount;
  }
}
