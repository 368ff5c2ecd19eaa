package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.protocol.summaries.ExceptionSummary;

import java.util.List;
import java.util.UUID;

/**
 * What sampling and delivery need to know of one event: its ids, its entry point, how long it took,
 * how much IO it did and which exceptions it had.
 */
public class EventKey {
  public final UUID id;
  public final UUID parentId;
  public final UUID transactionRootId;

  /**
   * The entry point the event is sampled under.
   */
  public final String entryPoint;

  /**
   * The entry point's own name, if it was given one; null otherwise.
   */
  public final String name;

  /**
   * In microseconds.
   */
  public final long duration;
  public final Long ioCount;
  public final List<ExceptionSummary> exceptions;

  public EventKey(UUID id, UUID parentId, UUID transactionRootId, String entryPoint, String name, long duration,
                  Long ioCount, List<ExceptionSummary> exceptions) {
    this.id = id;
    this.parentId = parentId;
    this.transactionRootId = transactionRootId;
    this.entryPoint = entryPoint;
    this.name = name;
    this.duration = duration;
    this.ioCount = ioCount;
    this.exceptions = exceptions;
  }

  /**
   * Whether the event starts its transaction (it was not called from another event).
   */
  public boolean isRoot() {
    return id.equals(transactionRootId);
  }

  /**
   * Whether the event belongs to no named entry point.
   */
  public boolean isGlobal() {
    return name == null;
  }

  @Override
  public String toString() {
    return "EventKey {id=" + id + ", entryPoint=" + entryPoint + "}";
  }
}
