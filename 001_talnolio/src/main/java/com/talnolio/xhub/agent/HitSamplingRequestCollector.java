package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.sdk.collectors.FinishedRequestCollector;
import com.talnolio.xrebel.sdk.collectors.RequestContext;

import java.util.EnumSet;

/**
 * Collects finished requests for hit sampling.
 * Only requests of the sampled context types are accepted; static resource
 * requests are ignored unless profiling them is enabled.
 */
@Singleton
public class HitSamplingRequestCollector implements FinishedRequestCollector {
  private static final Logger logger = LoggerFactory.getLogger(HitSamplingRequestCollector.class);

  /**
   * Requests of any other context type are dropped silently, before any logging.
   */
  private static final EnumSet<ContextType> sampledContextTypes = EnumSet.of(ContextType.HTTP, ContextType.JMS, ContextType.QUARTZ, ContextType.SCHEDULER,
      ContextType.RABBITMQ, ContextType.CUSTOM);

  private final EventQueue<QueuedContext> eventQueue;
  
  private final AsyncWaitingCollector directSampler;

  private final boolean sampleAllRequests;

  @Inject
  public HitSamplingRequestCollector(EventQueue<QueuedContext> eventQueue, AsyncWaitingCollector directSampler, AgentConfig config) {
    this.eventQueue = eventQueue;
    this.directSampler = directSampler;
    // The flag for profiling static resources also decides whether static resources are sampled.
    this.sampleAllRequests = config.profilingStaticResources;
  }

  @Override
  public void submit(RequestContext requestContext) {
    // The type filter runs first, so the missing-app-info warning is logged only for sampled
    // types.
    if (!sampledContextTypes.contains(requestContext.contextType)) {
      return;
    }

    // Events without application info cannot be attributed, so they are ignored
    if (requestContext.getMetadata(RequestMetadata.class) == null) {
      logger.warn("Ingoring event {} due to missing app info", requestContext.requestData.requestId);
      return;
    }

    // Ignore static resources unless profiling them is enabled
    if (!sampleAllRequests && StaticResourceFilter.isStaticResource(requestContext.requestData)) {
      return;
    }
    
    // Requests that still have async work go to AsyncWaitingCollector. All others go straight onto
    // the event queue.
    if (hasActiveAsyncContext(requestContext)) {
      directSampler.enqueue(requestContext);
    } else {
      eventQueue.enqueue(new QueuedContext(requestContext));
    }
  }

  /**
   * Checks if the request still has an active async context.
   */
  private boolean hasActiveAsyncContext(RequestContext requestContext) {
    // A single read of the counter. It may change right after this check.
    return requestContext.activeAsyncContextCount.get() > 0;
  }
}
