package com.talnolio.xhub.agent.bundled.protocol;

import java.util.Map;
import java.util.UUID;

/**
 * Stores sampling decisions made by the Agent.
 *
 */
public class Sampling {

  /**
   * Buckets used in sampling.
   */
  public enum BucketKind {
    /**
     * How long the event took to execute
     */
    DURATION,
    /**
     * How many IO calls were done during the event
     */
    IO
  }

  /**
   * Based on the BucketKind's an id of the corresponding bucket.
   */
  public final Map<BucketKind, UUID> bucketIds;

  /**
   * Used for deserialization.
   */
  public Sampling() {
    // Leaves bucketIds null, so readers must allow a missing map.
    this.bucketIds = null;
  }

  public Sampling(Map<BucketKind, UUID> bucketIds) {
    // The map is stored as passed, so later changes to it show through.
    this.bucketIds = bucketIds;
  }

}
