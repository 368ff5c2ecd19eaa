package com.talnolio.xhub.agent;

import java.util.List;
import java.util.UUID;

/**
 * The buckets one event fell into in the current sampling frame, and whether it was chosen to keep
 * its full snapshot.
 */
public class SamplingBuckets {
  public final boolean sampled;
  public final UUID latencyBucket;
  public final UUID ioBucket;
  public final List<UUID> exceptionBuckets;

  public SamplingBuckets(boolean sampled, UUID latencyBucket, UUID ioBucket, List<UUID> exceptionBuckets) {
    this.sampled = sampled;
    this.latencyBucket = latencyBucket;
    this.ioBucket = ioBucket;
    this.exceptionBuckets = exceptionBuckets;
  }
}
