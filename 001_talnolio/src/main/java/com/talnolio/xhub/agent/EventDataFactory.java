/*
 * Builds per-context event data and trace snapshots for `EventDataCollector`. `createEventData`
 * gathers I/O events, counts the non-JPA ones and collects the event model for one request or
 * async context. `buildTraceResult` is called later with the shared connection-point index. It
 * gives async contexts that timed out or have not stopped a single placeholder node, and converts
 * the collected trace for all others.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.xrprotocol.Event;
import com.talnolio.xhub.agent.bundled.xrprotocol.stack.TraceNode;
import com.talnolio.xrebel.async.AsyncContext;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.traces.FilteredTrace;
import com.talnolio.xrebel.traces.MethodInfoRegistry;
import com.talnolio.xrebel.traces.TraceProvider;

import java.util.List;
import java.util.Map;
import java.util.UUID;

@Singleton
public class EventDataFactory {

  private final IOManager ioManager;
  private final TraceProvider traceCollector;
  private final EventProvider callStackProvider;

  /**
   * One converter instance serves every call to `buildTraceResult`.
   */
  private final TraceNodeConverter nodeBuilder = new TraceNodeConverter();

  @Inject
  public EventDataFactory(IOManager ioManager, TraceProvider traceCollector, EventProvider callStackProvider) {
    this.ioManager = ioManager;
    this.traceCollector = traceCollector;
    this.callStackProvider = callStackProvider;
  }

  public RequestEventData createEventData(RequestContext requestContext) {
    // IO
    List<Event> ioEvents = ioManager.getIOEvents(requestContext, new IoQueryConverter(requestContext.getMetadata(InvocationTimer.class)));
    int otherEventCount = 0;
    // Example: five I/O events, two of them JPA or Hibernate, give a count of 3.
    for (Event e : ioEvents) {
      if (!JpaEventFilter.isJpaEvent(e)) {
        otherEventCount++;
      }
    }

    // Event model
    List<Event> events = callStackProvider.collectEvents(requestContext);

    return new RequestEventData(requestContext, ioEvents, otherEventCount, events);
  }

  public TraceSnapshot buildTraceResult(RequestContext requestContext, Map<UUID, List<AsyncContext>> connectionPoints) {
    if (requestContext instanceof AsyncContext) {
      AsyncContext async = (AsyncContext) requestContext;
      // Such contexts get a trace holding only their root method rather than a collected trace.
      if (async.isTimedOut() || !async.isStopped()) {
        return buildAsyncTraceResult(async);
      }
    }

    FilteredTrace filteredTrace = traceCollector.getTrace(requestContext);
    // No collected trace yields the empty snapshot rather than null.
    if (filteredTrace == null) {
      return TraceSnapshot.EMPTY;
    }

    // The root node is null when the filtered trace holds no stack node.
    TraceNode traceRoot = filteredTrace.stackNode != null ? nodeBuilder.toTraceNode(filteredTrace.stackNode, connectionPoints) : null;
    // the trace carries no duration of its own (traceId is a counter), so 0 lets the measured
    // execution time stand
    return new TraceSnapshot(traceRoot, 0L);
  }

  /**
   * The snapshot holds one node: class, method and source file from the registered root method,
   * zeros for the two numeric fields, and nulls elsewhere.
   */
  private TraceSnapshot buildAsyncTraceResult(AsyncContext asyncContext) {
    MethodInfo rootMethod = MethodInfoRegistry.fromRootMethodInfo(asyncContext.getAsyncData().rootInfo);

    double location = 0.0;
    double find = 0.0;

    TraceNode traceRoot = new TraceNode(
        rootMethod.fqnClassName,
        rootMethod.methodName,
        rootMethod.sourceFile,
        null,
        location,
        find,
        false,
        null,
        null,
        null,
        null
    );

    return new TraceSnapshot(traceRoot, 0L);
  }
}
