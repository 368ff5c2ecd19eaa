/*
 * Turns each queued finished request into a SnapshotEvent on the output queue. It collects
 * enriched data, plans the snapshot and, when sampling is enabled, assigns the snapshot to buckets
 * in the current sampling frame before submitting it. A request whose data cannot be collected
 * produces no event. Construction registers the frame manager as a config listener, so frames
 * follow every later config change.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

@Singleton
public class HitSamplingConsumer implements Consumer<QueuedContext> {

  private static final Logger logger = LoggerFactory.getLogger("EventHandling");

  private final EventDataCollector eventFrameLookup;

  private final HitSamplingConfigManager configManager;

  private final SamplingFrameManager frameManager;

  private final SnapshotPlanner eventBuilder;

  private final EventQueue<SnapshotEvent> outputQueue;
  
  @Inject
  public HitSamplingConsumer(EventDataCollector eventFrameLookup,
      HitSamplingConfigManager configManager,
      SamplingFrameManager frameManager,
      SnapshotPlanner eventBuilder,
      EventQueue<SnapshotEvent> outputQueue) {
    this.eventFrameLookup = eventFrameLookup;
    this.configManager = configManager;
    this.frameManager = frameManager;
    this.eventBuilder = eventBuilder;
    this.outputQueue = outputQueue;
    configManager.addListener(frameManager);
  }

  public void handle(QueuedContext context) {
    Optional<EnrichedEventData> optionalData = eventFrameLookup.collect(context.requestContext);

    if (optionalData.isPresent()) {
      EnrichedEventData eventData = optionalData.get();

      SnapshotPlan plan = eventBuilder.prepare(eventData);

      // The enabled flag is read for every event, so a config change applies from the next handled
      // request. With sampling off, the plan is submitted as prepared, without bucket assignment.
      SnapshotEvent event = configManager.getConfig().samplingEnabled ? sampleEvent(plan) : submitSample(plan);

      outputQueue.enqueue(event);
    }
  }

  private SnapshotEvent sampleEvent(SnapshotPlan plan) {
    EventKey event = plan.event;

    // Events with a parent are always sampled
    boolean forced = event.parentId != null;

    if (forced) {
      logger.trace("Forced sample for event #{}", event.id);
    }

    // Bucket assignment runs inside withFrame under the frame manager's read lock, so it cannot
    // overlap a frame renewal.
    return frameManager.withFrame(SampleFunction.create(this, event, forced, plan));
  }

  final SnapshotEvent submitSample(SnapshotPlan plan) {
    // The snapshot is written when its delivery first needs the file, after the delivery asked the
    // hub for a config that was missing, so enqueueing does not wait for the snapshot.
    SnapshotEvent result = new SnapshotEvent(plan.event, new FutureSnapshotFile(new FutureTask<SnapshotFile>(plan.createSnapshotTask())));

    return result;
  }

  /**
   * Entry point used by the event handling queue; it delegates to handle.
   */
  @Override
  public void accept(QueuedContext context) {
    handle(context);
  }

}
