/*
 * Abstract root of all event descriptions; it holds only the EventType. Jackson annotations map
 * that type to the concrete subclass, so an Event's description field can be read back as the
 * right class.
 */
package com.talnolio.xhub.agent.bundled.xrprotocol.descriptions;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonSubTypes;
import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.talnolio.xhub.agent.bundled.xrprotocol.EventType;

/**
 * Jackson reads the existing "type" property to pick the subclass by name, and visible=true lets
 * the same value also fill the type field instead of being consumed.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = "type",
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        visible = true
)
@JsonSubTypes({
        // Each name here must match an EventType constant name. Some names share a class: neo4j
        // and hbase both read as SqlDescription, and jpa and hibernate both read as
        // OrmDescription. A new EventType needs an entry here, or by default Jackson rejects its
        // id when reading.
        @JsonSubTypes.Type(name = "http", value = HttpDescription.class),
        @JsonSubTypes.Type(name = "quartz", value = QuartzDescription.class),
        @JsonSubTypes.Type(name = "jms", value = JmsDescription.class),
        @JsonSubTypes.Type(name = "scheduler", value = ScheduledTaskDescription.class),
        @JsonSubTypes.Type(name = "custom", value = CustomEndpointDescription.class),
        @JsonSubTypes.Type(name = "rmi", value = RmiDescription.class),
        @JsonSubTypes.Type(name = "redis", value = RedisDescription.class),
        @JsonSubTypes.Type(name = "sql", value = SqlDescription.class),
        @JsonSubTypes.Type(name = "mongodb", value = MongoDbDescription.class),
        @JsonSubTypes.Type(name = "cassandra", value = CassandraDescription.class),
        @JsonSubTypes.Type(name = "neo4j", value = SqlDescription.class),
        @JsonSubTypes.Type(name = "hbase", value = SqlDescription.class),
        @JsonSubTypes.Type(name = "dynamodb", value = DynamoDbDescription.class),
        @JsonSubTypes.Type(name = "rabbitmq", value = RabbitMqDescription.class),
        @JsonSubTypes.Type(name = "jpa", value = OrmDescription.class),
        @JsonSubTypes.Type(name = "hibernate", value = OrmDescription.class),
        @JsonSubTypes.Type(name = "exception", value = ExceptionDescription.class),
        @JsonSubTypes.Type(name = "async", value = AsyncDescription.class),
})
public abstract class EventDescription {
    public final EventType type;

    // Protected, so only subclasses set the type; most pass a fixed constant, while OrmDescription
    // passes the caller's value.
    protected EventDescription(EventType type) {
        this.type = type;
    }
}
