package com.talnolio.xrebel.sdk.collectors;

/**
 * Decides whether a new request context is followed at all.
 */
public interface RequestContextFilter {
  boolean shouldStartContext(RequestContext context);
}
