/*
 * Immutable per-event statistics: identity, timing, IO counts, exceptions, entry point and links
 * to the transaction root, parent and sub-events. Instances are built once through the full
 * constructor and changed only by copying, as withExceptions does. The two JsonIgnore methods keep
 * derived values and copy helpers out of the serialized form.
 */
package com.talnolio.xhub.agent.bundled.protocol;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonIgnore;
import com.talnolio.xhub.agent.bundled.protocol.aggregation.EntryPoint;
import com.talnolio.xhub.agent.bundled.protocol.summaries.EventSummary;
import com.talnolio.xhub.agent.bundled.protocol.summaries.ExceptionSummary;

import java.util.List;
import java.util.UUID;

public class EventStats {
  public final UUID id;
  public final long timestamp;
  public final EventSummary summary;
  public final EntryPoint entryPoint;
  public final long duration;
  public final long warmupDuration;
  public final int ioCount;
  public final int warmupIoCount;
  public final List<ExceptionSummary> exceptions;
  public final UUID transactionRootId;
  public final UUID parentId;
  public final List<UUID> subEventIds;
  /**
   * Deprecated field still accepted and copied, so older payloads keep their app entry.
   */
  @Deprecated
  public final AppEntry appEntry;
  public final Boolean isWarmup;

  /**
   * Used for deserialization only.
   */
  private EventStats() {
    this.id = null;
    this.timestamp = 0;
    this.summary = null;
    this.entryPoint = null;
    this.duration = 0;
    this.warmupDuration = 0;
    this.ioCount = 0;
    this.warmupIoCount = 0;
    this.exceptions = null;
    this.transactionRootId = null;
    this.parentId = null;
    this.subEventIds = null;
    this.appEntry = null;
    this.isWarmup = null;
  }
  
  /**
   * The lists are stored as given, so callers that later mutate them also change this object.
   */
  public EventStats(UUID id, long timestamp, EventSummary summary, EntryPoint entryPoint, long duration, long warmupDuration,
                    int ioCount, int warmupIoCount, List<ExceptionSummary> exceptions, UUID transactionRootId, UUID parentId,
                    List<UUID> subEventIds, AppEntry appEntry, Boolean isWarmup) {
    this.id = id;
    this.timestamp = timestamp;
    this.summary = summary;
    this.entryPoint = entryPoint;
    this.duration = duration;
    this.warmupDuration = warmupDuration;
    this.ioCount = ioCount;
    this.warmupIoCount = warmupIoCount;
    this.exceptions = exceptions;
    this.transactionRootId = transactionRootId;
    this.parentId = parentId;
    this.subEventIds = subEventIds;
    this.appEntry = appEntry;
    this.isWarmup = isWarmup;
  }
  
  /**
   * True only when this event's own id equals transactionRootId, meaning the event started its
   * transaction; JsonIgnore stops it being written as a "transactionRoot" property.
   */
  @JsonIgnore
  public boolean isTransactionRoot() {
    return id.equals(transactionRootId);
  }
  
  /**
   * Copies every field unchanged except exceptions, which is replaced by the given list; the other
   * lists are shared with the original.
   */
  @JsonIgnore
  public EventStats withExceptions(List<ExceptionSummary> exceptions) {
    return new EventStats(id, timestamp, summary, entryPoint, duration, warmupDuration,
      ioCount, warmupIoCount, exceptions, transactionRootId, parentId, subEventIds, appEntry, isWarmup);
  }
}
