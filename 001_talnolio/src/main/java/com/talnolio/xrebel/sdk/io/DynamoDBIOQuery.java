package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.traces.StackSnapshot;

import java.util.Objects;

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
   * The HTTP exchange and the DynamoDB request it carried (its body) decide equality: every call
   * goes to the same URL with the same method, so those alone would make all calls equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o != null && getClass() == o.getClass())) return false;
    DynamoDBIOQuery other = (DynamoDBIOQuery) o;
    return httpIOQuery.equals(other.httpIOQuery)
        && Objects.equals(httpIOQuery.httpQueryInfo.requestBody, other.httpIOQuery.httpQueryInfo.requestBody);
  }

  @Override
  public int hashCode() {
    return 31 * httpIOQuery.hashCode() + Objects.hashCode(httpIOQuery.httpQueryInfo.requestBody);
  }
}
