/*
 * Carries one event, its forced flag and its snapshot plan into SamplingFrameManager.withFrame, so
 * the work is done against whichever frame is current while the read lock is held.
 */
package com.talnolio.xhub.agent;

final class SampleFunction implements SamplingFrameManager.FrameFunction<SnapshotEvent> {

  private final HitSamplingConsumer handler;

  private final EventKey event;

  private final boolean forced;

  private final SnapshotPlan sampleBuilder;

  private SampleFunction(HitSamplingConsumer handler, EventKey event, boolean forced, SnapshotPlan sampleBuilder) {
    this.handler = handler;
    this.event = event;
    this.forced = forced;
    this.sampleBuilder = sampleBuilder;
  }

  @Override
  public SnapshotEvent apply(SamplingFrame samplingFrame) {
    // Assign the event to its buckets in the current frame and submit the snapshot
    SamplingBuckets sample = samplingFrame.sample(event, forced);

    // withBuckets attaches the bucket ids and the sampled flag to the plan. submitSample then
    // builds the event without checking that flag.
    return handler.submitSample(sampleBuilder.withBuckets(sample));
  }

  public static SamplingFrameManager.FrameFunction<SnapshotEvent> create(HitSamplingConsumer handler, EventKey event, boolean forced, SnapshotPlan sampleBuilder) {
    return new SampleFunction(handler, event, forced, sampleBuilder);
  }

}
