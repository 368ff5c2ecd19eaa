package com.talnolio.xhub.agent.bundled.protocol.mappings;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonSubTypes;
import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.talnolio.xhub.agent.bundled.protocol.aggregation.Aggregation;

/**
 * The endpoint mapping a request was served by (an HTTP route or a handler method). The existing
 * type field is the discriminator; visible keeps it set on the created object.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    property = "type",
    include = JsonTypeInfo.As.EXISTING_PROPERTY,
    visible = true
)
@JsonSubTypes({
  // Names must match the MappingType constants.
  @JsonSubTypes.Type(name = "http", value = HttpMapping.class),
  @JsonSubTypes.Type(name = "method", value = MethodMapping.class)
})
public abstract class EventMapping {

  public enum MappingType {
    http, method;
  }

  public final MappingType type;

  protected EventMapping(MappingType type) {
    this.type = type;
  }

  /**
   * The aggregation that groups events served by this mapping.
   */
  public abstract Aggregation toAggregation();
}
