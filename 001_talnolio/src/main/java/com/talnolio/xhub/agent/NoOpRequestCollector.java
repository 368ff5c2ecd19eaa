/*
 * A `FinishedRequestCollector` that drops every submitted context.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.sdk.collectors.FinishedRequestCollector;
import com.talnolio.xrebel.sdk.collectors.RequestContext;

public class NoOpRequestCollector implements FinishedRequestCollector {

  @Override
  public void submit(RequestContext requestContext) {
    // No-op
  }
}
