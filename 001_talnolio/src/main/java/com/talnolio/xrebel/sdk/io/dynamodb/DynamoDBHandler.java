/*
 * Records DynamoDB traffic seen as HTTP requests: it accepts a request by a header marker, builds
 * the query, and adds it to the IOManager.
 */
package com.talnolio.xrebel.sdk.io.dynamodb;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.http.XrIoHttpRequest;
import com.talnolio.xrebel.sdk.io.httpcore4.HttpCore4Handler;

@Singleton
public class DynamoDBHandler implements HttpCore4Handler {

  private final DynamoDBIOQueryBuilder queryBuilder;
  private final IOManager ioManager;

  @Inject
  public DynamoDBHandler(DynamoDBIOQueryBuilder queryBuilder, IOManager ioManager) {
    this.queryBuilder = queryBuilder;
    this.ioManager = ioManager;
  }

  IOManager getIOManager() {
    return ioManager;
  }

  public void handle(XrIoHttpRequest request) {
    // The stack snapshot is taken here, at handling time, and passed to the builder. A null result
    // means the builder found the header missing.
    IOQuery query = queryBuilder.build(request, ioManager.stackProvider().getStackSnapshot());

    if (query != null) {
      ioManager.add(query);
    }
  }

  /**
   * A package-private entry for a query that was already built, with the same null check as above.
   */
  void handle(IOQuery query) {
    if (query != null) {
      ioManager.add(query);
    }
  }

  public boolean accepts(XrIoHttpRequest request) {
    // Only a header value that is present and starts with "DynamoDB_" is accepted, so a missing
    // header is refused without an exception.
    String reqId = request.__xr__requestHeader(DynamoDBHeader.ResponseHeader.getValue());
    return (reqId != null && reqId.startsWith("DynamoDB_"));
  }
}
