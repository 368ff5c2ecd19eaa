package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.traces.StackSnapshot;

/**
 * One DynamoDB call: the HTTP exchange that carried it and the SDK's request id, which binds the
 * SDK's error to it later.
 */
public class DynamoDBIOQuery extends IOQuery {

  public final HttpIOQuery httpIOQuery;
  public final String requestId;

  public DynamoDBIOQuery(long time, long duration, HttpIOQuery httpIOQuery, StackSnapshot stack, String requestId, Exception exception) {
    super(IOEvent.EventType.dynamodb, time, duration, httpIOQuery.title, httpIOQuery.body, stack, httpIOQuery.driverName);
    this.httpIOQuery = httpIOQuery;
    this.requestId = requestId;
    this.exception = exception;
  }

  /**
   * The HTTP exchange decides equality.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o != null && getClass() == o.getClass())) return false;
    return httpIOQuery.equals(((DynamoDBIOQuery) o).httpIOQuery);
  }

  @Override
  public int hashCode() {
    return httpIOQuery.hashCode();
  }
}
