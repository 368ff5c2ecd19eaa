package com.talnolio.xrebel.sdk.collectors;

/**
 * Receives each finished root request context; RequestFinisher is its only caller.
 */
public interface FinishedRequestCollector {
  void submit(RequestContext requestContext);
}
