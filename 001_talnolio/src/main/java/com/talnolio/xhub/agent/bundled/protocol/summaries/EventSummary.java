/*
 * Base of the event summaries that Jackson reads and writes by type. The "type" property each
 * summary already carries selects the subclass. toEntryPoint turns a summary into an EntryPoint: a
 * mapping, when present, takes precedence over the subclass's own toAggregation.
 */
package com.talnolio.xhub.agent.bundled.protocol.summaries;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonSubTypes;
import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.talnolio.xhub.agent.bundled.protocol.aggregation.Aggregation;
import com.talnolio.xhub.agent.bundled.protocol.aggregation.EntryPoint;
import com.talnolio.xhub.agent.bundled.protocol.mappings.EventMapping;
import com.talnolio.xhub.agent.bundled.xrprotocol.EventType;

/**
 * EXISTING_PROPERTY with visible=true makes the "type" value both the subtype key and the content
 * of the type field. The names listed must therefore match the EventType constants that the
 * subclass constructors pass.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", include = JsonTypeInfo.As.EXISTING_PROPERTY, visible = true)
@JsonSubTypes({
  @JsonSubTypes.Type(name = "http", value = HttpSummary.class),
  @JsonSubTypes.Type(name = "quartz", value = QuartzSummary.class),
  @JsonSubTypes.Type(name = "jms", value = JmsSummary.class),
  @JsonSubTypes.Type(name = "scheduler", value = ScheduledTaskSummary.class),
  @JsonSubTypes.Type(name = "rabbitmq", value = RabbitMqSummary.class),
  @JsonSubTypes.Type(name = "custom", value = CustomEndpointSummary.class),
  @JsonSubTypes.Type(name = "exception", value = ExceptionSummary.class)
})
public abstract class EventSummary {

  public final EventType type;

  // Null unless a subclass passes one to the two-argument constructor.
  public final EventMapping mapping;

  protected EventSummary(EventType type) {
    this.type = type;
    this.mapping = null;
  }

  protected EventSummary(EventType type, EventMapping mapping) {
    this.type = type;
    this.mapping = mapping;
  }

  public abstract Aggregation toAggregation();

  // Picks the aggregation in this order. An id together with remove gives a null aggregation, so
  // the entry point carries only type and id. Otherwise the mapping's aggregation is used, and
  // failing that the subclass's own. When remove is true but the id is null, the aggregation is
  // still built.
  public EntryPoint toEntryPoint(String id, boolean remove) {
    Aggregation aggregation;
    if (id != null && remove) {
      aggregation = null;
    } else if (mapping != null) {
      aggregation = mapping.toAggregation();
    } else {
      aggregation = toAggregation();
    }

    return new EntryPoint(type, aggregation, id);
  }

}
