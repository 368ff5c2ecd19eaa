/*
 * Groups a request's ThrowableData by exception class name plus stack trace, keeping first-seen
 * order through a LinkedHashMap. It then converts the first member of each group and re-issues
 * that event with the group size as its count.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.xrprotocol.Event;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.ThrowableData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Exception events of a request, aggregated: the exceptions of one class thrown from the same
 * place become one event (the first of them) with their count.
 */
@Singleton
public class ExceptionEventCollector implements EventProvider {

  private final ExceptionEventConverter converter = new ExceptionEventConverter();

  @Override
  public List<Event> collectEvents(RequestContext requestContext) {
    Map<List<Object>, List<ThrowableData>> groups = new LinkedHashMap<List<Object>, List<ThrowableData>>();
    for (ThrowableData data : requestContext.getElements(ThrowableData.class)) {
      // Arrays.asList makes the key compare by content, so equal stack traces match. Raw arrays
      // would compare by identity and never group.
      List<Object> key = Arrays.<Object>asList(data.e.getClass().getName(), Arrays.asList(data.stackTrace));
      List<ThrowableData> group = groups.get(key);
      if (group == null) {
        group = new ArrayList<ThrowableData>();
        groups.put(key, group);
      }
      group.add(data);
    }

    List<Event> events = new ArrayList<Event>(groups.size());
    for (List<ThrowableData> group : groups.values()) {
      Event event = converter.toEvent(group.get(0), requestContext);
      // Id, timestamp and description come from the first exception. For example, three identical
      // throws give one event with count 3.
      events.add(Event.exception(event.id, event.timestamp, event.description, group.size()));
    }
    return events;
  }
}
