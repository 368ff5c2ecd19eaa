package com.talnolio.xhub.agent;

/**
 * Plans what is sent for a finished event.
 */
public interface SnapshotPlanner {
  SnapshotPlan prepare(EnrichedEventData eventData);
}
