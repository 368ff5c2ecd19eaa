/*
 * Each call loops over the injected listener set, so listeners run one after another on the
 * caller's thread, in the set's own iteration order, and the code imposes no further order.
 */
package com.talnolio.xrebel.sdk.collectors;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.traces.RootMethodInfo;

import java.util.Set;

/**
 * Hands each context start and stop to every bound RequestContextListener. A failing listener is
 * logged and the others still run.
 */
@Singleton
public class RequestContextListeners {
  private static final Logger log = LoggerFactory.getLogger("Requests");

  private final Set<RequestContextListener> listeners;

  @Inject
  public RequestContextListeners(Set<RequestContextListener> listeners) {
    this.listeners = listeners;
  }

  public void onContextStarted(RequestContext context, RootMethodInfo rootMethodInfo) {
    for (RequestContextListener listener : listeners) {
      try {
        listener.onContextStarted(context, rootMethodInfo);
      } catch (Throwable e) {
        log.error("Request context listener failed on start of #" + context.contextId, e);
      }
    }
  }

  public void onContextStopped(RequestContext context) {
    for (RequestContextListener listener : listeners) {
      try {
        listener.onContextStopped(context);
      } catch (Throwable e) {
        log.error("Request context listener failed on stop of #" + context.contextId, e);
      }
    }
  }
}
