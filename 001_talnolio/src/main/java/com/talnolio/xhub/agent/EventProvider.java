package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.xrprotocol.Event;
import com.talnolio.xrebel.sdk.collectors.RequestContext;

import java.util.List;

/**
 * Supplies the events of a request besides its IO: the exceptions it created.
 */
public interface EventProvider {
  List<Event> collectEvents(RequestContext requestContext);
}
