/*
 * Decides for one entry point whether an event earns a snapshot by passing it through three
 * BucketAssigners: one for latency, one for IO count, and one applied to each recorded exception.
 * An event is sampled when it is forced or when this sampler sees any of its buckets for the first
 * time, and the bucket ids are returned either way. Samplers live in a SamplingFrame, so their
 * first-seen state starts empty in each new frame.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xhub.agent.bundled.protocol.summaries.ExceptionSummary;
import com.talnolio.xrebel.util.tuple.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Sampler for one particular logical path challenged to choose if given call is
 * worth storing a snapshot or not. Keeps track of all possible buckets this
 * logical path could fall into.
 * 
 * @see SamplingBuckets
 */
class HitSampler {

  private static final Logger logger = LoggerFactory.getLogger("HitSampling");

  /**
   * Entry point name, and the only input to equals and hashCode.
   */
  private final String key;

  private final BucketAssigner<EventKey, Integer> latencySampler;

  private final BucketAssigner<EventKey, Integer> ioSampler;

  private final BucketAssigner<ExceptionSummary, ExceptionKey> exceptionSampler;

  HitSampler(String entryPoint, BucketAssigner<EventKey, Integer> latencySampler, BucketAssigner<EventKey, Integer> ioSampler,
      BucketAssigner<ExceptionSummary, ExceptionKey> exceptionSampler) {
    this.key = entryPoint;
    this.latencySampler = latencySampler;
    this.ioSampler = ioSampler;
    this.exceptionSampler = exceptionSampler;
  }

  /**
   * Example: the first event of this entry point whose latency maps to key 3 gets
   * latencyEncoding.right true and is sampled. A later event with the same latency and IO keys and
   * no new exception key returns sampled false unless it is forced.
   */
  SamplingBuckets sample(EventKey eventKey, boolean forced) {
    // Bucket lookup and the sampling decision are made together under this lock
    synchronized (this) {
    	boolean sampled = forced;

      Pair<UUID, Boolean> latencyEncoding = latencySampler.sample(eventKey, forced);

      sampled |= latencyEncoding.right;

      if (latencyEncoding.right) {
        logger.debug("Event {} sampled into bucket #{} of LATENCY", eventKey.id, latencyEncoding.left);
      }

      Pair<UUID, Boolean> ioEncoding = ioSampler.sample(eventKey, forced);

      sampled |= ioEncoding.right;

      if (ioEncoding.right) {
        logger.debug("Event {} sampled into bucket #{} of IO", eventKey.id, ioEncoding.left);
      }

      // Ids follow the order of eventKey.exceptions. An empty exception list yields an empty list,
      // not null.
      List<UUID> exceptionBuckets = new ArrayList<UUID>(eventKey.exceptions.size());

      if (eventKey.exceptions.size() > 0) {
        boolean newExceptionBuckets = false;

        for (ExceptionSummary exception : eventKey.exceptions) {
          Pair<UUID, Boolean> exceptionEncoding = exceptionSampler.sample(exception, forced);

          exceptionBuckets.add(exceptionEncoding.left);
          
          newExceptionBuckets |= exceptionEncoding.right;
        }

        if (newExceptionBuckets) {
          logger.debug("Event {} sampled into one or more exception buckets", eventKey.id);
        }

        sampled |= newExceptionBuckets;
      }

      return new SamplingBuckets(sampled, latencyEncoding.left, ioEncoding.left, exceptionBuckets);
    }
  }

  @Override
  public int hashCode() {
    return key.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    return key.equals(((HitSampler) obj).key);
  }

}
