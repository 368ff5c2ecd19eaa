/*
 * Turns a finished request context into `EnrichedEventData`, or absent when there is nothing to
 * report. `collect` checks the request's app info and then calls `buildEventData`. That method
 * asks `EventDataFactory` for data on the request and on every nested async context, and sums
 * their non-JPA I/O counts. When `shouldCollect` passes, it indexes all async contexts, moved ones
 * included, by connection-point id and builds each trace against that index. Otherwise traces stay
 * empty.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.com.google.common.collect.Lists;
import com.talnolio.xhub.agent.bundled.com.google.common.collect.Maps;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.apache.commons.collections4.ListUtils;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xhub.agent.bundled.protocol.AppInfo;
import com.talnolio.xrebel.async.AsyncConnectionPoint;
import com.talnolio.xrebel.async.AsyncContext;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.sdk.HttpRequestData;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.traces.TracesConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@Singleton
public class EventDataCollector {

  private static final Logger log = LoggerFactory.getLogger("Event Data Collector");

  private final EventDataFactory eventDataFactory;

  /**
   * Optional injection leaves this null when no traces configuration is bound, and then
   * `shouldCaptureBody` is always false.
   */
  @Inject(optional = true)
  private TracesConfiguration tracesConfiguration;

  @Inject
  public EventDataCollector(EventDataFactory eventDataFactory) {
    this.eventDataFactory = eventDataFactory;
  }

  /**
   * Absent in three cases: no app info, app info with neither id nor name, or built data for which
   * `hasData` is false.
   */
  public Optional<EnrichedEventData> collect(RequestContext requestContext) {
    AppInfo appInfo = requestContext.getMetadata(RequestMetadata.class).getAppInfo();
    if (appInfo != null) {
      if (hasIdentity(appInfo)) {
        EnrichedEventData data = buildEventData(requestContext, appInfo);
        if (data.hasData()) {
          return Optional.of(data);
        }

      } else {
        log.error("Application id and name are missing, event {} will be skipped", requestContext.contextId);
      }

    } else {
      log.debug("Got null app info for {}, maybe a false positive entry point.", requestContext.contextId);
    }

    return Optional.absent();
  }

  private boolean hasIdentity(AppInfo appInfo) {
    // Either identifier suffices; only both being null skips the event.
    return appInfo.id != null || appInfo.name != null;
  }

  private EnrichedEventData buildEventData(RequestContext requestContext, AppInfo appInfo) {
    // Build local event data
    List<AsyncContext> asyncContexts = getAsyncContexts(requestContext);
    RequestEventData localEventData = eventDataFactory.createEventData(requestContext);

    // Build async contexts event data
    int count = localEventData.otherEventCount;
    // The sum starts from the local count; e.g. local 2 plus async children with 1 and 3 gives 6,
    // which becomes the enriched event's `otherEventCount`.
    List<RequestEventData> asyncEvents = new ArrayList<>(asyncContexts.size());
    for (AsyncContext async : asyncContexts) {
      RequestEventData eventData = eventDataFactory.createEventData(async);
      asyncEvents.add(eventData);

      count += eventData.otherEventCount;
    }

    // A zero count does not by itself skip traces: a capturable HTTP body or a custom context
    // still gets them.
    if (shouldCollect(requestContext, count)) {
      // Create async connection points map
      Map<UUID, List<AsyncContext>> connectionPoints = Maps.newHashMap();

      // Moved contexts are indexed too, so their connection points can be matched, but they get no
      // event data of their own. A context with both a start and an end point is listed under each
      // id.
      for (AsyncContext async : ListUtils.union(asyncContexts, getMovedAsyncContexts(requestContext))) {
        AsyncConnectionPoint sp = async.getAsyncData().startPoint;
        if (sp != null) {
          addToMap(connectionPoints, async, sp);
        }

        AsyncConnectionPoint ep = async.getAsyncData().endPoint;
        if (ep != null) {
          addToMap(connectionPoints, async, ep);
        }
      }

      localEventData.traceResult = eventDataFactory.buildTraceResult(requestContext, connectionPoints);

      for (RequestEventData eventData : asyncEvents) {
        // Each async child's trace is built from its own context, but against the shared index.
        eventData.traceResult = eventDataFactory.buildTraceResult(eventData.requestContext, connectionPoints);
      }
    }

    // Create enriched event data
    return new EnrichedEventData(
        appInfo,
        localEventData.requestContext,
        localEventData.traceResult,
        localEventData.ioEvents,
        count,
        localEventData.connectionEvents,
        asyncEvents
    );
  }

  /**
   * Groups contexts by connection-point id, creating the list the first time an id is seen.
   */
  private void addToMap(Map<UUID, List<AsyncContext>> map, AsyncContext context, AsyncConnectionPoint connectionPoint) {
    List<AsyncContext> contexts = map.get(connectionPoint.id);
    if (contexts == null) {
      contexts = Lists.newArrayList();
      map.put(connectionPoint.id, contexts);
    }
    contexts.add(context);
  }

  /**
   * Capacity is sized for direct children only; the list grows for deeper levels.
   */
  private List<AsyncContext> getAsyncContexts(RequestContext requestContext) {
    ArrayList<AsyncContext> result = new ArrayList<>(requestContext.asyncContexts.size());
    collectAsyncContexts(requestContext, result);
    return result;
  }

  /**
   * Depth-first pre-order: each child comes before its own children. Every nested context is cast
   * to `AsyncContext`.
   */
  private void collectAsyncContexts(RequestContext parentContext, List<AsyncContext> result) {
    for (RequestContext asyncContext : parentContext.asyncContexts) {
      result.add((AsyncContext) asyncContext);
      collectAsyncContexts(asyncContext, result);
    }
  }

  public List<AsyncContext> getMovedAsyncContexts(RequestContext requestContext) {
    ArrayList<AsyncContext> result = new ArrayList<>(requestContext.movedAsyncContexts.size());
    collectMovedAsyncContexts(requestContext, result);
    return result;
  }

  private void collectMovedAsyncContexts(RequestContext parentContext, List<AsyncContext> result) {
    for (RequestContext asyncContext : parentContext.movedAsyncContexts) {
      result.add((AsyncContext) asyncContext);
      collectMovedAsyncContexts(asyncContext, result);
    }
  }

  /**
   * `&&` binds tighter than `||`, so the body check applies only to HTTP request data.
   */
  private boolean shouldCollect(RequestContext requestContext, int count) {
    return count > 0
        || requestContext.requestData instanceof HttpRequestData && shouldCaptureBody((HttpRequestData) requestContext.requestData)
        || ContextType.CUSTOM == requestContext.contextType;
  }

  /**
   * Examples: with resource filtering off, every HTTP request passes. With it on, a static
   * resource fails, "application/json" passes, "image/png" fails, and a null content type passes.
   */
  private boolean shouldCaptureBody(HttpRequestData requestData) {
    if (tracesConfiguration == null) {
      return false;
    }

    if (!tracesConfiguration.filterResources) {
      return true;
    }

    if (StaticResourceFilter.isStaticResource(requestData)) {
      return false;
    }

    if (requestData.contentType != null
        && !requestData.contentType.contains("xml")
        && !requestData.contentType.contains("htm")
        && !requestData.contentType.contains("json")) {
      return false;
    }

    return true;
  }
}
