/*
 * Holds one frame's sampling state: a HitSampler per entry point, created on first use, and
 * latency, IO and exception id maps that all of the frame's samplers share. Because the ids are
 * shared while first-seen tracking belongs to each sampler, two entry points in the same bucket
 * get the same UUID, and each entry point's first event in that bucket is sampled.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.protocol.summaries.ExceptionSummary;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A sampling frame keeps one sampler per entry point together with the bucket
 * ids shared by those samplers while the frame is active.
 * 
 */
class SamplingFrame {

  private final Map<Integer, UUID> latencyBucketIds = new HashMap<Integer, UUID>();

  private final Map<Integer, UUID> ioBucketIds = new HashMap<Integer, UUID>();

  private final Map<ExceptionKey, UUID> exceptionBucketIds = new HashMap<ExceptionKey, UUID>();

  private final KeyMapper<EventKey, Integer> latencyKeys;

  private final KeyMapper<EventKey, Integer> ioKeys;

  private final KeyMapper<ExceptionSummary, ExceptionKey> exceptionKeys;

  /**
   * Samplers per entry point
   */
  private final ConcurrentMap<String, HitSampler> samplersByEntryPoint = new ConcurrentHashMap<String, HitSampler>();

  /**
   * SamplingFrameManager clears this when a newer frame replaces this one.
   */
  private volatile boolean active = true;

  public SamplingFrame(LatencyBuckets latencyKeys, IoBuckets ioKeys, ExceptionKeyExtractor exceptionKeys) {
    this.latencyKeys = latencyKeys;
    this.ioKeys = ioKeys;
    this.exceptionKeys = exceptionKeys;
  }

  void setActive(boolean active) {
    this.active = active;
  }

  SamplingBuckets sample(EventKey event, boolean forced) {
    if (!active) {
      throw new IllegalStateException("Unable to sample, this frame is not active");
    }

    // A new HitSampler is built on every call but kept only if the entry point had none. When
    // putIfAbsent returns null, the inserted sampler is read back.
    HitSampler sampler = samplersByEntryPoint.putIfAbsent(event.entryPoint,
        new HitSampler(event.entryPoint, new BucketAssigner<EventKey, Integer>(latencyKeys, latencyBucketIds),
            new BucketAssigner<EventKey, Integer>(ioKeys, ioBucketIds),
            new BucketAssigner<ExceptionSummary, ExceptionKey>(exceptionKeys, exceptionBucketIds)));

    if (sampler == null) {
      sampler = samplersByEntryPoint.get(event.entryPoint);
    }

    return sampler.sample(event, forced);
  }

}
