package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.xrprotocol.Event;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.ThrowableData;

import java.util.ArrayList;
import java.util.List;

/**
 * One exception event per exception the request created, in the order they were recorded (used
 * when exceptions are not aggregated).
 */
@Singleton
public class DelegatingEventProvider implements EventProvider {

  private final ExceptionEventConverter converter = new ExceptionEventConverter();

  @Override
  public List<Event> collectEvents(RequestContext requestContext) {
    List<Event> events = new ArrayList<Event>();
    for (ThrowableData data : requestContext.getElements(ThrowableData.class)) {
      events.add(converter.toEvent(data, requestContext));
    }
    return events;
  }
}
