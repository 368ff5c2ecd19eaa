/*
 * Treats an event as JPA when its description type is in `jpaEventTypes`; these events are left
 * out of the other-event count.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.xrprotocol.Event;
import com.talnolio.xhub.agent.bundled.xrprotocol.EventType;

import java.util.EnumSet;

public class JpaEventFilter {

  /**
   * Mutable and public, so any change to this set alters the filter everywhere.
   */
  public static final EnumSet<EventType> jpaEventTypes = EnumSet.of(
      EventType.jpa,
      EventType.hibernate
  );

  public static boolean isJpaEvent(Event event) {
    return jpaEventTypes.contains(event.description.type);
  }

}
