/*
 * Turns one EnrichedEventData into the EventStats sent to the hub. build first gets the summary
 * for the latest event mapping, then lets the optional resolver replace the entry point name, and
 * only then has EntryPointNames combine summary and name into the entry point. Around that it
 * gathers the async children's request ids, counts the warm-up IO events, and builds exception
 * summaries from the connection events of the request and of each child.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.protocol.EventStats;
import com.talnolio.xhub.agent.bundled.protocol.aggregation.EntryPoint;
import com.talnolio.xhub.agent.bundled.protocol.mappings.EventMapping;
import com.talnolio.xhub.agent.bundled.protocol.summaries.EventSummary;
import com.talnolio.xhub.agent.bundled.protocol.summaries.ExceptionSummary;
import com.talnolio.xhub.agent.bundled.xrprotocol.Event;
import com.talnolio.xhub.agent.bundled.xrprotocol.EventType;
import com.talnolio.xhub.agent.bundled.xrprotocol.descriptions.ExceptionDescription;
import com.talnolio.xhub.agent.bundled.xrprotocol.stack.StackFrame;
import com.talnolio.xrebel.customprofiling.EntryPointNameResolver;
import com.talnolio.xrebel.http.ProtocolConvertible;
import com.talnolio.xrebel.profilingconf.EntryPointName;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Sums up an event for the hub: what it was (summary and entry point), when, how long, how much IO,
 * which exceptions, and where it sits in its transaction.
 */
@Singleton
public class EventStatsBuilder {

  private final EntryPointNames entryPointNames;

  /**
   * Optional injection: with no EntryPointNameResolver bound, the field stays null and build keeps
   * the name taken from the data.
   */
  @Inject(optional = true)
  private EntryPointNameResolver nameResolver;

  @Inject
  public EventStatsBuilder(EntryPointNames entryPointNames) {
    this.entryPointNames = entryPointNames;
  }

  public EventStats build(EnrichedEventData data) {
    // getMapping may return null, so the summary is then asked for with no mapping.
    EventSummary summary = data.requestContext.requestData.getSummary(getMapping(data));

    Optional<EntryPointName> name = data.getEntryPointName();
    if (nameResolver != null) {
      // The resolver sees the summary, the custom profiling data and the current name, and its
      // answer replaces that name.
      name = nameResolver.resolve(summary, data.getCustomProfilingData(), name);
    }
    EntryPoint entryPoint = entryPointNames.toEntryPoint(summary, name);

    // Sized to the child count, since exactly one id is added per async child.
    List<UUID> subEventIds = new ArrayList<UUID>(data.asyncChildren.size());
    for (RequestEventData child : data.asyncChildren) {
      subEventIds.add(child.getRequestId());
    }

    // Arguments are positional, so their order must match the EventStats constructor. The flag is
    // passed as true or null, never as false, so an unflagged event carries no value.
    return new EventStats(
        data.getRequestId(),
        data.getStartMicros(),
        summary,
        entryPoint,
        data.getDurationMicros(),
        data.getWaitMicros(),
        data.otherEventCount,
        getWarmupIoCount(data),
        getExceptions(data),
        data.getRootId(),
        data.getParentId(),
        subEventIds,
        null,
        data.isFlagged() ? true : null);
  }

  private static EventMapping getMapping(EnrichedEventData data) {
    // A request with no mappings gives a null mapping rather than failing.
    if (data.eventMappings == null) {
      return null;
    }
    ProtocolConvertible latest = data.eventMappings.getLatest();
    // Also null when the mappings hold no latest entry.
    return latest != null ? latest.toProtocolObject() : null;
  }

  /**
   * The request's IO events made during its warm-up.
   */
  private static int getWarmupIoCount(EnrichedEventData data) {
    int count = 0;
    for (Event event : data.ioEvents) {
      // Boolean.TRUE.equals treats a null isWarmup as not warm-up, with no unboxing failure.
      if (Boolean.TRUE.equals(event.isWarmup)) {
        count++;
      }
    }
    return count;
  }

  /**
   * One summary per exception event of the request and its async children.
   */
  private static List<ExceptionSummary> getExceptions(EnrichedEventData data) {
    // The request's own events come first, then each child's in asyncChildren order.
    List<ExceptionSummary> exceptions = new ArrayList<ExceptionSummary>();
    addExceptions(data.connectionEvents, exceptions);
    for (RequestEventData child : data.asyncChildren) {
      addExceptions(child.connectionEvents, exceptions);
    }
    return exceptions;
  }

  private static void addExceptions(List<Event> events, List<ExceptionSummary> exceptions) {
    for (Event event : events) {
      // Both checks must hold: the description must be an ExceptionDescription and also be typed
      // as an exception.
      if (event.description instanceof ExceptionDescription && event.description.type == EventType.exception) {
        ExceptionDescription description = (ExceptionDescription) event.description;
        // Only the top frame is kept; it is null when the stack trace is missing or empty.
        StackFrame top = description.stackTrace != null && description.stackTrace.length > 0 ? description.stackTrace[0] : null;
        // A missing count stands for one exception, while an event carrying count 3 stands for
        // three.
        exceptions.add(new ExceptionSummary(event.id, event.timestamp, description.clazz, description.message, top,
            event.count != null ? event.count : 1));
      }
    }
  }
}
