package com.talnolio.xrebel.sdk.io.mongodb;

import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.traces.StackSnapshot;

/**
 * One MongoDB 3.x operation: the body is what was sent as JSON, method the command or operation
 * name. Round trips and batch size grow as a cursor fetches more.
 */
public class MongoDB3IOQuery extends IOQuery {

  public final String collection;
  public final String method;
  public final boolean bulkWrite;
  public final boolean bulkWriteOrdered;
  public volatile int roundtrips;
  public volatile int batchSize;

  public MongoDB3IOQuery(long time, long duration, String method, String body, String collection, boolean bulkWrite,
                         boolean bulkWriteOrdered, StackSnapshot stack, Exception exception) {
    super(IOEvent.EventType.mongodb, time, duration, method, body, stack, "mongo-java-driver");
    this.collection = collection;
    this.method = method;
    this.bulkWrite = bulkWrite;
    this.bulkWriteOrdered = bulkWriteOrdered;
    this.exception = exception;
  }

  /**
   * Method, body and collection decide equality.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o != null && getClass() == o.getClass())) return false;

    MongoDB3IOQuery that = (MongoDB3IOQuery) o;
    if (method != null ? !method.equals(that.method) : that.method != null) return false;
    if (body != null ? !body.equals(that.body) : that.body != null) return false;
    return collection != null ? collection.equals(that.collection) : that.collection == null;
  }

  @Override
  public int hashCode() {
    int result = method != null ? method.hashCode() : 0;
    result = 31 * result + (body != null ? body.hashCode() : 0);
    result = 31 * result + (collection != null ? collection.hashCode() : 0);
    return result;
  }
}
