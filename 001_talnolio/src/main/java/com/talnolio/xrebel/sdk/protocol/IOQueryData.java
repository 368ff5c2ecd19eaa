/*
 * Base record for one I/O query (SQL, HTTP, messaging and more), serialised with Jackson. The type
 * field holds the QueryType and also picks the subclass when reading. Several type names share a
 * class: cassandra, neo4j and hbase all read as SqlDBIOQueryData, redis and dynamodb as
 * DBIOQueryData, and rmi as this base class. The constructors trim the raw query and derive a hash
 * from it, and every field is final once built.
 */
package com.talnolio.xrebel.sdk.protocol;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonSubTypes;
import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.talnolio.xhub.agent.StringHashes;

/**
 * With EXISTING_PROPERTY and visible=true, the type id is the value of the type field itself. A
 * QueryType constant without a matching entry below could not be read back.
 */
@JsonTypeInfo(property = "type", use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, visible = true)
@JsonSubTypes({
    @JsonSubTypes.Type(value = IOQueryData.class, name = "rmi"),
    @JsonSubTypes.Type(value = DBIOQueryData.class, name = "redis"),
    @JsonSubTypes.Type(value = SqlDBIOQueryData.class, name = "sql"),
    @JsonSubTypes.Type(value = MongoDBIOQueryData.class, name = "mongodb"),
    @JsonSubTypes.Type(value = HttpIOQueryData.class, name = "http"),
    @JsonSubTypes.Type(value = SqlDBIOQueryData.class, name = "cassandra"),
    @JsonSubTypes.Type(value = SqlDBIOQueryData.class, name = "neo4j"),
    @JsonSubTypes.Type(value = SqlDBIOQueryData.class, name = "hbase"),
    @JsonSubTypes.Type(value = DBIOQueryData.class, name = "dynamodb"),
    @JsonSubTypes.Type(value = JmsIOQueryData.class, name = "jms"),
    @JsonSubTypes.Type(value = RabbitMQEvent.class, name = "rabbitmq"),
    @JsonSubTypes.Type(value = CouchbaseIOQueryData.class, name = "couchbase")
})
public class IOQueryData {

  // Constant names double as the JSON type ids, so renaming one also requires changing its
  // JsonSubTypes entry.
  public enum QueryType {
    sql, mongodb, http, cassandra, neo4j, hbase, rmi, redis, dynamodb, jms, rabbitmq, couchbase
  }

  public final String id;

  public final QueryType type;

  public final long timestamp;

  public final long duration;

  /** Raw query, trimmed. */
  public final String rawQuery;

  /** Hash of the raw query. */
  public final String queryHash;

  /** Processed query. */
  public final String processedQuery;

  public final int[] lineNumbers;

  public final String driverName;

  public final String dataAccessFramework;

  public final String exceptionId;

  // Sets all fields to null or zero; the subclasses' no-argument constructors call it.
  protected IOQueryData() {
    this.id = null;
    this.type = null;
    this.timestamp = 0;
    this.duration = 0;
    this.rawQuery = null;
    this.processedQuery = null;
    this.lineNumbers = null;
    this.driverName = null;
    this.dataAccessFramework = null;
    this.queryHash = null;
    this.exceptionId = null;
  }

  public IOQueryData(String id, QueryType type, long timestamp, long duration,
                     String rawQuery, String processedQuery, String driverName,
                     String dataAccessFramework, int[] lineNumbers) {
    // Delegates with a null exceptionId.
    this(id, type, timestamp, duration, rawQuery, processedQuery, driverName, dataAccessFramework, null, lineNumbers);
  }

  public IOQueryData(String id, QueryType type, long timestamp, long duration,
                     String rawQuery, String processedQuery, String driverName,
                     String dataAccessFramework, String exceptionId, int[] lineNumbers) {
    this.id = id;
    this.type = type;
    this.timestamp = timestamp;
    this.duration = duration;
    this.lineNumbers = lineNumbers;
    // Only the stored query is trimmed; a null query stays null.
    this.rawQuery = rawQuery != null ? rawQuery.trim() : null;
    this.processedQuery = processedQuery;
    this.driverName = driverName;
    this.dataAccessFramework = dataAccessFramework;
    // The hash is computed from the untrimmed argument, not from the stored rawQuery. Two queries
    // that differ only in surrounding whitespace therefore get equal rawQuery values but may get
    // different hashes.
    this.queryHash = StringHashes.hash(rawQuery);
    this.exceptionId = exceptionId;
  }
}
