package com.talnolio.xrebel.sdk.io.mongodb;

import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.traces.StackSnapshot;

/**
 * One MongoDB 2.x operation. The title is the operation, the body the query as JSON. Round trips
 * and batch size grow as a cursor fetches more.
 */
public class MongoDBIOQuery extends IOQuery {

  public final String collection;
  public volatile int roundtrips = 1;
  public volatile int batchSize;

  public MongoDBIOQuery(long time, long duration, String title, String body, String collection, StackSnapshot stack, Exception exception) {
    super(IOEvent.EventType.mongodb, time, duration, title, body, stack, "mongo-java-driver");
    this.collection = collection;
    this.exception = exception;
  }

  /**
   * Title, body and collection decide equality.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o != null && getClass() == o.getClass())) return false;

    MongoDBIOQuery that = (MongoDBIOQuery) o;
    if (title != null ? !title.equals(that.title) : that.title != null) return false;
    if (body != null ? !body.equals(that.body) : that.body != null) return false;
    return collection != null ? collection.equals(that.collection) : that.collection == null;
  }

  @Override
  public int hashCode() {
    int result = title != null ? title.hashCode() : 0;
    result = 31 * result + (body != null ? body.hashCode() : 0);
    result = 31 * result + (collection != null ? collection.hashCode() : 0);
    return result;
  }
}
