/*
 * Builds a DynamoDBIOQuery around a plain HTTP query, and records it by request id so that a later
 * exception can be matched to it.
 */
package com.talnolio.xrebel.sdk.io.dynamodb;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.io.DynamoDBIOQuery;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.http.HttpQueryBuilder;
import com.talnolio.xrebel.sdk.io.http.XrIoHttpRequest;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.traces.StackSnapshot;

@Singleton
public class DynamoDBIOQueryBuilder {
  public IOQuery build(XrIoHttpRequest request, StackSnapshot stackSnapshot) {
    // With no response header the request is not treated as DynamoDB, and null is returned.
    if (request.__xr__requestHeader(DynamoDBHeader.ResponseHeader.getValue()) == null) {
      return null;
    }

    HttpQueryBuilder httpQueryBuilder = new HttpQueryBuilder();
    // The HTTP query is first created, then filled with request info, then updated, in that order,
    // before it is wrapped.
    HttpIOQuery httpQuery = httpQueryBuilder.initIOQuery(request, stackSnapshot);
    httpQueryBuilder.updateRequestInfo(httpQuery, request);
    httpQueryBuilder.updateIOQuery(httpQuery, request);
    TimeMeasurement time = request.__xr__getTime();
    String requestId = request.__xr__requestHeader(DynamoDBHeader.RequestHeader.getValue());
    // The exception starts as null. The request id may be null if its header is absent, and it is
    // still used as the map key below.
    DynamoDBIOQuery query = new DynamoDBIOQuery(
      time.startTimeInMillis,
      time.durationInNanos,
      httpQuery,
      stackSnapshot,
      requestId,
      null
    );

    // remember the query by request id so exceptions can be bound to it
    DynamoDBExceptionBinder.addToDynamoDBQueryMap(requestId, query);
    return query;
  }
}
