/*
 * Static entry points through which instrumented code forks, starts, stops and joins async request
 * contexts, all routed to the one injected instance. The constructor publishes itself in a
 * volatile static field, and until that happens the static calls return null or do nothing. A fork
 * point captured on one thread is passed to startAsync on another thread. startAsync builds an
 * AsyncContext whose parent is a live pending join point's context, or else the forking context.
 * stopAsync may later reparent it to a new join point, and it finishes the context only once all
 * its parents have stopped.
 */
package com.talnolio.xrebel.async.sdk;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Supplier;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.async.AsyncConnectionPoint;
import com.talnolio.xrebel.async.AsyncContext;
import com.talnolio.xrebel.async.AsyncForkService;
import com.talnolio.xrebel.async.AsyncRequestData;
import com.talnolio.xrebel.async.AsyncTimeoutService;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.traces.CallTraceTree;
import com.talnolio.xrebel.sdk.traces.TraceContext;
import com.talnolio.xrebel.sdk.traces.TraceLog;
import com.talnolio.xrebel.traces.RootMethodInfo;
import com.talnolio.xrebel.traces.SingleTraceCollector;

@Singleton
public class AsyncSinks {

  private static final Logger log = LoggerFactory.getLogger("Async");

  private static volatile AsyncSinks INSTANCE;
  private final RequestFinisher requestFinisher;
  private final TraceLog traceLog;
  private final AsyncTimeoutService timeoutService;
  private final AsyncForkService forkService;

  @Inject
  public AsyncSinks(
      RequestFinisher requestFinisher,
      TraceLog traceLog,
      AsyncForkService forkService,
      AsyncTimeoutService timeoutService) {
    this.requestFinisher = requestFinisher;
    this.traceLog = traceLog;
    this.forkService = forkService;
    this.timeoutService = timeoutService;

    INSTANCE = this;
  }

  public static AsyncConnectionPoint createForkPoint(String joinList) {
    if (INSTANCE == null) return null;
    return INSTANCE.forkService.createConnectionPoint(joinList);
  }

  public static AsyncContext startAsync(final AsyncConnectionPoint forkPoint, final RootMethodInfo methodInfo) {
    if (INSTANCE == null) return null;
    if (forkPoint == null) return null;

    try {
      final RequestContext forkContext = forkPoint.contextRef.get();
      // If parent has been stopped already don't do anything
      if (forkContext == null || (forkContext.isStopped() && forkContext.allParentsStopped())) {
        return null;
      }

      // A thread that already has a primary context is not given a nested async one, and null
      // tells the caller nothing was started.
      if (CurrentSinks.getPrimaryContext() != null)
        return null;

      final AsyncConnectionPoint existingJoinPoint = INSTANCE.forkService.takeConnectionPoint();

      RequestContext joinContext = null;
      if (existingJoinPoint != null) {
        joinContext = existingJoinPoint.contextRef.get();
      }

      // The join point's context becomes the parent only while it is still running. With no join
      // point, a missing context or a stopped one, the fork context is used.
      final RequestContext parentContext = (joinContext == null || joinContext.isStopped()) ? forkContext : joinContext;

      final AsyncContext ac = CurrentSinks.start(ContextType.ASYNC, new Supplier<AsyncContext>() {
        @Override
        public AsyncContext get() {
          return new AsyncContext(forkContext, parentContext, forkPoint, existingJoinPoint, methodInfo);
        }
      });
      if (ac == null)
        return null;

      log.trace("Started context ASYNC #{} with parent: #{}", ac.contextId, ac.parentContext.contextId);

      // The trace may be null; when present it is flagged async before the context is registered
      // with the fork service.
      TraceContext tc = INSTANCE.traceLog.startTrace(ac, methodInfo);
      if (tc != null)
        tc.async = true;
      INSTANCE.forkService.registerContext(ac);

      // This covers a context forked from a parent whose whole ancestry had already stopped by the
      // time the context began.
      if (parentContext.isStopped() && parentContext.allParentsStopped()) {
        INSTANCE.timeoutService.register(ac);
      }

      return ac;
    } catch (Exception e) {
      log.error("Failed to start async context", e);
    }
    return null;
  }

  public static void stopAsync(AsyncContext context) {
    if (context == null) return;
    CurrentSinks.stop(context);
    // It ends now, though it may be finished only once its parent ends.
    context.requestData.finish(context);
    INSTANCE.traceLog.stopTrace();
    INSTANCE.timeoutService.unregister(context);

    // A join point still pending when the context stops is used only if its context is running. It
    // is then marked joined, stored as the end point, and becomes this context's new parent.
    AsyncConnectionPoint joinPoint = INSTANCE.forkService.takeConnectionPoint();
    if (joinPoint != null) {
      RequestContext parent = joinPoint.contextRef.get();

      if (parent != null && !parent.isStopped()) {
        joinPoint.joined = true;
        ((AsyncRequestData) context.requestData).endPoint = joinPoint;
        INSTANCE.forkService.reparentContext(context, parent);
      }
    }

    // Finishing waits until every parent has stopped, and a timed-out context is never finished
    // here. The trace is filtered before the finisher runs.
    if (context.allParentsStopped() && !context.isTimedOut()) {
      if (context.hasCollector(TraceContext.class)) {
        SingleTraceCollector tc = (SingleTraceCollector) context.getCollectorOrEmpty(TraceContext.class);
        INSTANCE.traceLog.filterContext(tc.context);
      }

      INSTANCE.requestFinisher.finish(context);
    }
  }

  public static void ensureTraceTree() {
    if (INSTANCE == null) return;
    CallTraceTree callTraceTree = INSTANCE.traceLog.getTraceTree();
    if (callTraceTree != null) {
      callTraceTree.createMissingTree();
    }
  }

  public static void createJoinPoint(Object schedulingPoint) {
    if (INSTANCE == null) return;
    // The trace tree's missing parts are created before the join is recorded.
    ensureTraceTree();
    INSTANCE.forkService.joinAsync(schedulingPoint);
  }

  public static void finishContext(RequestContext context) {
    if (INSTANCE == null) return;
    INSTANCE.requestFinisher.finish(context);
  }

}
