/*
 * Turns enriched event data into a SnapshotPlan. EventStatsBuilder makes the stats, and
 * IncomingEventBuilder makes the root event, described from the request's source info. Both are
 * bundled with the run info and the project id. An EventKey is built from the same stats for the
 * later sampling step. Storage, the mapper and the project id holder are passed into the plan so
 * it can write the file itself.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.protocol.EventStats;
import com.talnolio.xhub.agent.bundled.protocol.IncomingEventSnapshot;
import com.talnolio.xhub.agent.bundled.protocol.RunInfo;
import com.talnolio.xhub.agent.bundled.xrprotocol.Event;

/**
 * Builds the snapshot of an event: its stats, its root event (with the async children, IO and
 * exceptions under it) and the run it belongs to.
 */
@Singleton
public class SnapshotPlanner2 implements SnapshotPlanner {

  private final ProjectIdHolder projectIdHolder;
  /** Built once: one run of the program has one run id. */
  private final RunInfo runInfo;
  private final EventStatsBuilder statsBuilder;
  private final SnapshotStorage storage;
  private final ObjectMapper objectMapper;
  /**
   * Created by the planner rather than injected; as a singleton, the planner reuses it for every
   * event.
   */
  private final IncomingEventBuilder eventBuilder = new IncomingEventBuilder();

  @Inject
  public SnapshotPlanner2(ProjectIdHolder projectIdHolder, RunInfoProvider runInfoProvider, EventStatsBuilder statsBuilder,
                          SnapshotStorage storage, ObjectMapper objectMapper) {
    this.projectIdHolder = projectIdHolder;
    this.runInfo = runInfoProvider.buildRunInfo();
    this.statsBuilder = statsBuilder;
    this.storage = storage;
    this.objectMapper = objectMapper;
  }

  @Override
  public SnapshotPlan prepare(EnrichedEventData data) {
    EventStats stats = statsBuilder.build(data);

    Event rootEvent = eventBuilder.toEvent(data, RootEventDescriptions.describe(data.requestContext.requestData.toSourceInfo()));

    // If this id is 0, SnapshotPlan swaps in the holder's id when the file is written.
    IncomingEventSnapshot snapshot = new IncomingEventSnapshot(projectIdHolder.requireProjectId(), data.appInfo, stats,
        runInfo, rootEvent);

    // With no entry point, String.valueOf gives the text "null" while the name argument is null.
    // The int ioCount is widened to long for the key.
    EventKey key = new EventKey(stats.id, stats.parentId, stats.transactionRootId, String.valueOf(stats.entryPoint),
        stats.entryPoint != null ? stats.entryPoint.name : null, stats.duration, (long) stats.ioCount, stats.exceptions);

    return new SnapshotPlan(key, snapshot, storage, objectMapper, projectIdHolder);
  }
}
