package com.talnolio.xrebel.sdk.io.mongodb;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;

/**
 * Receives the messages the MongoDB 2.x driver sends. Each message becomes a query of the current
 * request, except a get-more of a cursor, which adds a round trip to the cursor's query
 * (setCurrentQuery). The last query of the thread is handed to the cursor that is created for it
 * (findLastQuery).
 */
@Singleton
public class MongoDBCollector {

  private static final Logger log = LoggerFactory.getLogger("MongoDB");

  private final IOCollector underlying;
  private final MongoDBModule module;
  private final ThreadLocal<MongoDBIOQuery> lastQuery = new ThreadLocal<MongoDBIOQuery>();
  private final ThreadLocal<MongoDBIOQuery> currentQuery = new ThreadLocal<MongoDBIOQuery>();

  @Inject
  public MongoDBCollector(IOCollector underlying, MongoDBModule module) {
    this.underlying = underlying;
    this.module = module;
  }

  public void registerOutMessage(XrMongoDBMessage message) {
    registerOutMessage(message, null);
  }

  public void registerOutMessage(XrMongoDBMessage message, Exception e) {
    if (message == null || !underlying.isActive()) {
      return;
    }
    TimeMeasurement time = message.__xr__time();
    XrOpCode opCode = message.__xr__opCode();
    MongoDBIOQuery cursorQuery = currentQuery.get();
    if (opCode == XrOpCode.OP_GETMORE && cursorQuery != null) {
      cursorQuery.roundtrips++;
      cursorQuery.duration += time.durationInNanos;
      cursorQuery.numRowsProcessed += message.__xr__resultCount();
      if (e != null && cursorQuery.exception == null) {
        cursorQuery.exception = e;
      }
      return;
    }

    MongoDBIOQuery query = new MongoDBIOQuery(time.startTimeInMillis, time.durationInNanos,
        opCode != null ? opCode.name() : null, describe(message), message.__xr__collectionName(),
        underlying.stackProvider().getStackSnapshot(), e);
    query.numRowsProcessed = message.__xr__resultCount();
    lastQuery.set(query);
    underlying.add(query);
  }

  /**
   * The query and the objects of the message as JSON, each when present.
   */
  private String describe(XrMongoDBMessage message) {
    JSONSerializer serializer = module.getSerializer(message.getClass().getClassLoader());
    StringBuilder sb = new StringBuilder();
    try {
      Object query = message.__xr__query();
      if (query != null) {
        sb.append(serializer.toJSON(query));
      }
      Object objects = message.__xr__objects();
      if (objects != null) {
        if (sb.length() > 0) {
          sb.append(", ");
        }
        sb.append(serializer.toJSON(objects));
      }
    } catch (RuntimeException e) {
      log.debug("Failed to write a MongoDB message as JSON: {}", e.toString());
    }
    return sb.length() > 0 ? sb.toString() : null;
  }

  public MongoDBIOQuery findLastQuery() {
    return lastQuery.get();
  }

  public void setCurrentQuery(MongoDBIOQuery query) {
    currentQuery.set(query);
  }
}
