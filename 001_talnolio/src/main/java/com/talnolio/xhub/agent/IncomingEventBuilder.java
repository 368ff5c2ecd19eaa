/*
 * Builds an incoming request event whose children come in a fixed order: async child events first,
 * then IO events, then connection events. Timing, the trace node and the flag are taken from the
 * enriched data.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.xrprotocol.Event;
import com.talnolio.xhub.agent.bundled.xrprotocol.descriptions.EventDescription;

import java.util.ArrayList;
import java.util.List;

public class IncomingEventBuilder {

  private final AsyncEventFactory asyncEventFactory;

  public IncomingEventBuilder() {
    this.asyncEventFactory = new AsyncEventFactory();
  }

  public Event toEvent(EnrichedEventData eventData, EventDescription description) {
    // The list is sized to hold all three groups, so adding never grows it.
    List<Event> events = new ArrayList<Event>(
      eventData.asyncChildren.size() + eventData.ioEvents.size() + eventData.connectionEvents.size());

    for (RequestEventData asyncChild : eventData.asyncChildren) {
      events.add(asyncEventFactory.toAsyncEvent(asyncChild, false));
    }

    events.addAll(eventData.ioEvents);
    events.addAll(eventData.connectionEvents);

    // An unflagged request passes null rather than false.
    return Event.incoming(
      eventData.getRequestId(),
      eventData.getStartMicros(),
      description,
      eventData.getDurationMicros(),
      eventData.getWaitMicros(),
      events,
      eventData.traceResult.node,
      eventData.isFlagged() ? true : null
    );
  }

}
