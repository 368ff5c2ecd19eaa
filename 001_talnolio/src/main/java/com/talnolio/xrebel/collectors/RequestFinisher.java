package com.talnolio.xrebel.collectors;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.async.AsyncContextListener;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.FinishedRequestCollector;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.stats.RequestContextHandler;

/**
 * Ends a stopped request context: records its end time, hands its async children to the async
 * listener, and submits root contexts for event building. An async child lowers its root's count
 * of running children.
 */
@Singleton
public class RequestFinisher {
  private static final Logger log = LoggerFactory.getLogger("Requests");

  private final FinishedRequestCollector requestCollector;
  private final AsyncContextListener asyncContextListener;
  private final RequestContextHandler asyncContextHandler;

  @Inject
  public RequestFinisher(FinishedRequestCollector requestCollector, Optional<AsyncContextListener> asyncContextListener,
                         Optional<RequestContextHandler> asyncContextHandler) {
    this.requestCollector = requestCollector;
    this.asyncContextListener = asyncContextListener.orNull();
    this.asyncContextHandler = asyncContextHandler.orNull();
  }

  /**
   * Contexts that are not request contexts (ORM calls) have nothing to finish.
   */
  public void finish(CollectorContext collectorContext) {
    if (!(collectorContext instanceof RequestContext)) {
      return;
    }
    RequestContext context = (RequestContext) collectorContext;
    log.debug("Finishing {}", context);

    context.requestData.finish(context);

    if (asyncContextListener != null) {
      asyncContextListener.onStart(context);
    }

    if (context.contextType == ContextType.ASYNC && context.parentContext != null) {
      // only async children reach the handler: it counts them
      if (asyncContextHandler != null) {
        asyncContextHandler.handle(context);
      }
      context.rootContext.activeAsyncContextCount.decrementAndGet();
    } else if (context.parentContext == null) {
      requestCollector.submit(context);
    }
  }
}
