package com.talnolio.xhub.agent;

import com.talnolio.xrebel.sdk.collectors.RequestContext;

/**
 * Queue entry for a request whose async work has finished or timed out.
 */
public class QueuedContext {

  public final RequestContext requestContext;

  /**
   * Creates a queued instance of a given finished request context.
   */
  public QueuedContext(RequestContext requestContext) {
    this.requestContext = requestContext;
  }
}
