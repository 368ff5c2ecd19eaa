/*
 * Base for the source descriptions carried in the protocol, read polymorphically by Jackson from
 * the type field. Subclasses supply a type through the typed constructor and may override
 * labelString.
 */
package com.talnolio.xrebel.sdk.protocol;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonSubTypes;
import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The type id is the type field's own value, so each SourceInfoType constant needs a JsonSubTypes
 * entry with the same name.
 */
@JsonTypeInfo(property = "type", use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, visible = true)
@JsonSubTypes({
    @JsonSubTypes.Type(value = HttpQueryInfo.class, name = "http"),
    @JsonSubTypes.Type(value = QuartzInfo.class, name = "quartz"),
    @JsonSubTypes.Type(value = JmsInfo.class, name = "jms"),
    @JsonSubTypes.Type(value = UnidentifiedSourceInfo.class, name = "unidentified"),
    @JsonSubTypes.Type(value = ScheduledTaskInfo.class, name = "scheduler"),
    @JsonSubTypes.Type(value = RabbitMessageInfo.class, name = "rabbitmq"),
    @JsonSubTypes.Type(value = CustomEndpointInfo.class, name = "custom")
})
public class SourceInfo {

  public static enum SourceInfoType {
    http, quartz, jms, unidentified, scheduler, rabbitmq, custom
  }

  public final SourceInfoType type;

  // Leaves type null; used by no-argument subclass constructors such as the one in HttpQueryInfo.
  protected SourceInfo() {
    this.type = null;
  }

  public SourceInfo(SourceInfoType type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return "SourceInfo [type=" + type + "]";
  }

  /**
   * To be overriden if label is available
   */
  public String labelString() {
    // Returning null means no label is available; HttpQueryInfo overrides this to return its URL.
    return null;
  }

}
