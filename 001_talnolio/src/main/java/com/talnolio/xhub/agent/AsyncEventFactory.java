package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.xrprotocol.Event;
import com.talnolio.xhub.agent.bundled.xrprotocol.descriptions.AsyncDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the data of an async child into its event: its IO and other events and its trace.
 */
public class AsyncEventFactory {

  public Event toAsyncEvent(RequestEventData data, boolean warmup) {
    List<Event> events = new ArrayList<Event>(data.ioEvents.size() + data.connectionEvents.size());
    events.addAll(data.ioEvents);
    events.addAll(data.connectionEvents);

    return Event.async(
        data.getRequestId(),
        data.getStartMicros(),
        new AsyncDescription(data.getAsyncStatus()),
        data.getDurationMicros(),
        data.getWaitMicros(),
        events,
        data.traceResult.node,
        warmup ? true : null);
  }
}
