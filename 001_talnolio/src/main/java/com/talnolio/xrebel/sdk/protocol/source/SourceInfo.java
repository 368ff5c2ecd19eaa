/*
 * Base type describing where a request came from, tagged by a SourceInfoType that subclasses pass
 * to the public constructor. When JSON is read, the type property selects the subclass.
 * labelString gives a display label, which is null unless a subclass overrides it.
 */
package com.talnolio.xrebel.sdk.protocol.source;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonSubTypes;
import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Every SourceInfoType constant has a matching entry here, with the same name as the constant, so
 * the type field reads back as that constant. A new constant needs a new entry.
 */
@JsonTypeInfo(property = "type", use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, visible = true)
@JsonSubTypes({
   @JsonSubTypes.Type(name = "http", value = HttpQueryInfo.class),
   @JsonSubTypes.Type(name = "quartz", value = QuartzInfo.class),
   @JsonSubTypes.Type(name = "jms", value = JmsInfo.class),
   @JsonSubTypes.Type(name = "unidentified", value = UnidentifiedSourceInfo.class),
   @JsonSubTypes.Type(name = "scheduler", value = ScheduledTaskInfo.class),
   @JsonSubTypes.Type(name = "rabbitmq", value = RabbitMessageInfo.class),
   @JsonSubTypes.Type(name = "custom", value = CustomEndpointInfo.class),
   @JsonSubTypes.Type(name = "async", value = AsyncSourceInfo.class),
})
public class SourceInfo {

   public static enum SourceInfoType {
      http,
      quartz,
      jms,
      unidentified,
      scheduler,
      rabbitmq,
      custom,
      async
   }

   public final SourceInfoType type;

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

   public String labelString() {
      return null;
   }
}
