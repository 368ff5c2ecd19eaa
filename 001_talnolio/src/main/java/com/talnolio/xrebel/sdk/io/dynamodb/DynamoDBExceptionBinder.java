package com.talnolio.xrebel.sdk.io.dynamodb;

import com.talnolio.xrebel.sdk.io.DynamoDBIOQuery;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the DynamoDB queries of requests that are still running in the SDK, by request id, so
 * the SDK's exception for a failed call (the error response turned into an AmazonServiceException)
 * is set on the query of that call.
 */
public class DynamoDBExceptionBinder {

  private static final Map<String, DynamoDBIOQuery> queries = new ConcurrentHashMap<String, DynamoDBIOQuery>();

  public static void addToDynamoDBQueryMap(String requestId, DynamoDBIOQuery query) {
    if (requestId != null && query != null) {
      queries.put(requestId, query);
    }
  }

  public static void bindExceptionToQuery(String requestId, Object exception) {
    DynamoDBIOQuery query = requestId != null ? queries.remove(requestId) : null;
    if (query != null && exception instanceof Exception && query.exception == null) {
      query.exception = (Exception) exception;
      // reading the stack registers the exception with the request, as HttpCollector does
      query.exception.getStackTrace();
    }
  }

  public static void invalidateMapEntry(String requestId) {
    if (requestId != null) {
      queries.remove(requestId);
    }
  }

  /**
   * The SDK is done with a request: an exception it ended with is bound to the request's query.
   */
  public static void createQueryMapEntry(String method, URI endpoint, String resourcePath, Map headers, String originalRequest,
                                         Object responseOrException) {
    Object requestId = headers != null ? headers.get(DynamoDBHeader.RequestHeader.getValue()) : null;
    if (requestId != null && responseOrException instanceof Exception) {
      bindExceptionToQuery(requestId.toString(), responseOrException);
    }
  }

  /**
   * Drops the queries of requests that never came back through the SDK (mocked clients), so they
   * do not pile up.
   */
  public static void handleMockRequests() {
    if (queries.size() > 1000) {
      queries.clear();
    }
  }
}
