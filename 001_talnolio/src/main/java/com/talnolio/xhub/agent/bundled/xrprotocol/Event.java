/*
 * Represents one recorded event in a tree: each Event has an id, a timestamp and an
 * EventDescription, and may also hold child events, a trace, links to a remote event and an
 * exception, a count and a warmup flag. The static factories decide which of these apply to each
 * kind. incoming and async build parent nodes with children and a trace. io builds leaf calls that
 * can point at remote and exception ids. exception builds a bare counted record. All fields are
 * final, so an event is complete once it is built.
 */
package com.talnolio.xhub.agent.bundled.xrprotocol;

import com.talnolio.xhub.agent.bundled.xrprotocol.descriptions.AsyncDescription;
import com.talnolio.xhub.agent.bundled.xrprotocol.descriptions.EventDescription;
import com.talnolio.xhub.agent.bundled.xrprotocol.stack.TraceNode;

import java.util.List;
import java.util.UUID;

public class Event {
    public final UUID                id;
    public final long                timestamp;

    public final EventDescription    description;

    /**
     * Boxed Long, Integer and Boolean fields let a factory mark a value as absent with null rather
     * than zero or false.
     */
    public final Long                duration;
    public final Long                warmupDuration;

    /**
     * Nested events make the structure recursive; the io and exception factories always leave this
     * null.
     */
    public final List<Event>         events;

    public final TraceNode           trace;
    public final UUID                remoteEventId;

    public final UUID                exceptionId;

    public final Integer             count;

    public final Boolean             isWarmup;

    /**
     * Reflection-only constructor: timestamp becomes 0 and every other field becomes null.
     */
    private Event() {
        this.id = null;
        this.timestamp = 0;
        this.description = null;
        this.duration = null;
        this.warmupDuration = null;
        this.events = null;
        this.trace = null;
        this.remoteEventId = null;
        this.exceptionId = null;
        this.count = null;
        this.isWarmup = null;
    }

    public Event(UUID id, long timestamp, EventDescription description, Long duration, Long warmupDuration, List<Event> events, TraceNode trace,
                 UUID remoteEventId, UUID exceptionId, Integer count, Boolean isWarmup) {
        this.id = id;
        this.timestamp = timestamp;
        this.description = description;
        this.duration = duration;
        this.warmupDuration = warmupDuration;
        this.events = events;
        this.trace = trace;
        this.remoteEventId = remoteEventId;
        this.exceptionId = exceptionId;
        this.count = count;
        this.isWarmup = isWarmup;
    }

    /**
     * Parent event: it carries children and a trace, and the factory always leaves remoteEventId,
     * exceptionId and count null.
     */
    public static Event incoming(UUID id, long timestamp, EventDescription description, Long duration, Long warmupDuration,List<Event> events, TraceNode trace, Boolean isWarmup) {
        return new Event(id, timestamp, description, duration, warmupDuration, events, trace, null, null, null, isWarmup);
    }

    /**
     * Builds the same shape as incoming, but the parameter type requires an AsyncDescription, so
     * the description's type is always async.
     */
    public static Event async(UUID id, long timestamp, AsyncDescription description, Long duration, Long warmupDuration, List<Event> events, TraceNode trace, Boolean isWarmup) {
        return new Event(id, timestamp, description, duration, warmupDuration, events, trace, null, null, null, isWarmup);
    }

    /**
     * Shorthand for the io form without a count; it delegates with count set to null.
     */
    public static Event io(UUID id, long timestamp, EventDescription description, Long duration, UUID remoteEventId, UUID exceptionId, Boolean isWarmup) {
        return io(id, timestamp, description, duration, remoteEventId, exceptionId, isWarmup, null);
    }

    /**
     * Leaf call: warmupDuration, events and trace are always null, while remoteEventId and
     * exceptionId link the call to related events.
     */
    public static Event io(UUID id, long timestamp, EventDescription description, Long duration, UUID remoteEventId, UUID exceptionId, Boolean isWarmup, Integer count) {
        return new Event(id, timestamp, description, duration, null, null, null, remoteEventId, exceptionId, count, isWarmup);
    }

    /**
     * Sets only id, timestamp, description and count; duration and isWarmup stay null, along with
     * every other field.
     */
    public static Event exception(UUID id, long timestamp, EventDescription description, Integer count) {
        return new Event(id, timestamp, description, null, null, null, null, null, null, count, null);
    }
}
