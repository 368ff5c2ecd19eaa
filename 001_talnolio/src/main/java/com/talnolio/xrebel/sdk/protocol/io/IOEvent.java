/*
 * Defines the common shape of every recorded IO event and the JSON polymorphism used to read
 * events back. Subclasses pass their values up through the protected constructor, most of them
 * hashing the title with generateHash. The no-argument constructor leaves every field null or zero
 * for deserialization. When JSON is read, the existing type property picks the concrete subclass.
 */
package com.talnolio.xrebel.sdk.protocol.io;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonSubTypes;
import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.talnolio.xhub.agent.bundled.org.apache.commons.codec.digest.DigestUtils;

/**
 * The type value is read from the existing type property and, being visible, also lands in the
 * type field. Several names share one class: sql, cassandra, neo4j and hbase all become
 * QueryIOEvent. Each EventType constant has an entry here, so a new constant needs one too.
 */
@JsonTypeInfo(property = "type", use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, visible = true)
@JsonSubTypes({
   @JsonSubTypes.Type(name = "rmi", value = SimpleIOEvent.class),
   @JsonSubTypes.Type(name = "redis", value = SimpleIOEvent.class),
   @JsonSubTypes.Type(name = "sql", value = QueryIOEvent.class),
   @JsonSubTypes.Type(name = "mongodb", value = MongoDBIOEvent.class),
   @JsonSubTypes.Type(name = "http", value = HttpIOEvent.class),
   @JsonSubTypes.Type(name = "cassandra", value = QueryIOEvent.class),
   @JsonSubTypes.Type(name = "neo4j", value = QueryIOEvent.class),
   @JsonSubTypes.Type(name = "hbase", value = QueryIOEvent.class),
   @JsonSubTypes.Type(name = "dynamodb", value = SimpleIOEvent.class),
   @JsonSubTypes.Type(name = "jms", value = JmsIOEvent.class),
   @JsonSubTypes.Type(name = "rabbitmq", value = RabbitMQEvent.class),
   @JsonSubTypes.Type(name = "couchbase", value = CouchbaseIOEvent.class),
   @JsonSubTypes.Type(name = "jpa", value = OrmIOEvent.class),
   @JsonSubTypes.Type(name = "hibernate", value = OrmIOEvent.class),

})
public abstract class IOEvent {

   // Returns the MD5 digest of value as 32 lowercase hex characters, so equal titles always give
   // equal hashes.
   public static String generateHash(String value) {
      return DigestUtils.md5Hex(value);
   }

   public static enum EventType {
      sql, mongodb, http, cassandra, neo4j, hbase, rmi, redis, dynamodb, jms, rabbitmq, couchbase, jpa, hibernate
   };

   public final String id;
   public final EventType type;
   public final long timestamp;
   public final long duration;
   public final String title; // This can be used to provide a label to the generated IO event (e.g. SQL query, remote WS call)
   public final Integer resultSize;
   public final String exceptionId; // An optional pointer to thrown exception
   public final String hash; // usually a hashed version of @title
   public final IOEventSamplingInfo samplingPopulation; // contains all relevant sampling info

   protected IOEvent() {
      this.id = null;
      this.type = null;
      this.timestamp = 0;
      this.duration = 0;
      this.hash = null;
      this.exceptionId = null;
      this.title = null;
      this.resultSize = null;
      this.samplingPopulation = null;
   }

   // durationNanos is stored in duration unchanged. resultSize and exceptionId may be null, for
   // example when HttpIOEvent passes null.
   protected IOEvent(final String id, final EventType type, final String title, final long timestamp, final long durationNanos, final Integer resultSize, final String exceptionId, final String hash, final IOEventSamplingInfo samplingPopulation)
   {
      this.id = id;
      this.type = type;
      this.title = title;
      this.timestamp = timestamp;
      this.duration = durationNanos;
      this.resultSize = resultSize;
      this.exceptionId = exceptionId;
      this.hash = hash;
      this.samplingPopulation = samplingPopulation;
   }
}
