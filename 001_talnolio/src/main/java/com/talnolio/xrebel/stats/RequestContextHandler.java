package com.talnolio.xrebel.stats;

import com.talnolio.xrebel.sdk.collectors.RequestContext;

/**
 * Callback interface invoked with a request context.
 */
public interface RequestContextHandler {

  /**
   * Callback executed for the given request context.
   *
   * @param ctx context of activity.
   */
  public void handle(RequestContext ctx);
}
