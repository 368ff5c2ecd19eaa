/*
 * Abstract base for the ways an entry point is grouped, with three JSON subtypes chosen by the
 * "type" property. Each subclass passes its own AggregationType constant to the protected
 * constructor, so type and runtime class stay in step.
 */
package com.talnolio.xhub.agent.bundled.protocol.aggregation;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonSubTypes;
import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * EXISTING_PROPERTY reads the type name from the class's own "type" field, and visible=true also
 * lets that value be deserialized into the field.
 */
@JsonTypeInfo(  
    use = JsonTypeInfo.Id.NAME,   
    property = "type",  
    include = JsonTypeInfo.As.EXISTING_PROPERTY,  
    visible = true  
)
@JsonSubTypes({
  @JsonSubTypes.Type(name = "method", value = MethodAggregation.class),
  @JsonSubTypes.Type(name = "http", value = HttpAggregation.class),
  @JsonSubTypes.Type(name = "message", value = MessageAggregation.class)
})
public abstract class Aggregation {
  
  // Constant names must match the JsonSubTypes names above, since they are serialized as the type
  // value.
  public enum AggregationType {
    method, http, message;
  };

  public final AggregationType type;
  
  protected Aggregation(AggregationType type) {
    this.type = type;
  }
  
}
