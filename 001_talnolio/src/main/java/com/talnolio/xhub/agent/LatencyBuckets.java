/*
 * Latency bucket ranges using the configured bounds or else the LatencyBucketsSupplier defaults.
 * The event duration is read as microseconds and truncated to milliseconds, so 2,500 becomes 2.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;

import java.util.concurrent.TimeUnit;

public class LatencyBuckets extends SnapshotBucketRanges {

  public LatencyBuckets(Optional<long[]> configured) {
    super(configured.or(LatencyBucketsSupplier.instance()));
  }

  @Override
  protected Long extractValue(EventKey key) {
    return TimeUnit.MICROSECONDS.toMillis(key.duration);
  }

}
