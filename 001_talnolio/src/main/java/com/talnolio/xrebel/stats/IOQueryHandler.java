package com.talnolio.xrebel.stats;

import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.io.IOQuery;

/**
 * Callback interface invoked with an IO query and its collector context.
 */
public interface IOQueryHandler {

  /**
   * Callback executed for the given query.
   *
   * @param query a query representing a request to IO Manager.
   */
  public void handle(IOQuery query, CollectorContext ctx);
}
