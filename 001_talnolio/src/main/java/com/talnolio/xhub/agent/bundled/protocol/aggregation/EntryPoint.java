/*
 * Immutable description of an event's entry point: its event type, an optional polymorphic
 * aggregation and a name. Property order puts type first, and toString nests the aggregation's own
 * toString output.
 */
package com.talnolio.xhub.agent.bundled.protocol.aggregation;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.talnolio.xhub.agent.bundled.xrprotocol.EventType;

/**
 * Serializes type, aggregation and name in that order regardless of field declaration order.
 */
@JsonPropertyOrder({"type", "aggregation", "name"})
public class EntryPoint {

  public final EventType type;
  public final Aggregation aggregation;
  public final String name;

  private EntryPoint() {
    this.type = null;
    this.aggregation = null;
    this.name = null;
  }

  public EntryPoint(final EventType type, final Aggregation aggregation, final String name) {
    this.type = type;
    this.aggregation = aggregation;
    this.name = name;
  }

  // Prints the name in single quotes; a null aggregation prints as "null".
  @Override
  public String toString() {
    return "EntryPoint {" +
        "type=" + type +
        ", name='" + name + '\'' +
        ", aggregation=" + aggregation +
        '}';
  }

}
