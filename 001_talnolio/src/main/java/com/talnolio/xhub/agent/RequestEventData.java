/*
 * Event data for one request or async context: its I/O events, non-JPA I/O count, collected events
 * and invocation timing, plus a trace snapshot that starts empty and is set after construction by
 * the collector. The getters convert the context's millisecond and nanosecond figures to
 * microseconds.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.xrprotocol.Event;
import com.talnolio.xhub.agent.bundled.xrprotocol.descriptions.AsyncDescription;
import com.talnolio.xrebel.async.AsyncRequestData;
import com.talnolio.xrebel.sdk.collectors.RequestContext;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class RequestEventData {

  public final RequestContext requestContext;
  public final List<Event> ioEvents;
  public final int otherEventCount;
  public final List<Event> connectionEvents;

  /**
   * May be null; `getWaitMicros` then reports 0.
   */
  public final InvocationTimer metadata;

  /**
   * Volatile because it is replaced after construction.
   */
  public volatile TraceSnapshot traceResult = TraceSnapshot.EMPTY;

  public RequestEventData(RequestContext requestContext, List<Event> ioEvents, int otherEventCount, List<Event> connectionEvents) {
    this.requestContext = requestContext;
    this.ioEvents = ioEvents;
    this.otherEventCount = otherEventCount;
    this.connectionEvents = connectionEvents;

    this.metadata = requestContext.getMetadata(InvocationTimer.class);
  }

  public UUID getRequestId() {
    return requestContext.requestData.requestId;
  }

  public long getStartMicros() {
    // Start is in milliseconds; e.g. 1500 ms gives 1500000 µs.
    return TimeUnit.MILLISECONDS.toMicros(requestContext.requestData.start);
  }

  public long getDurationMicros() {
    // A positive snapshot timestamp wins; otherwise the measured time is used, e.g. 2500000 ns
    // gives 2500 µs. Snapshots built with 0 always fall through.
    if (traceResult.timestamp > 0L) {
      return TimeUnit.NANOSECONDS.toMicros(traceResult.timestamp);
    } else {
      return TimeUnit.NANOSECONDS.toMicros(requestContext.requestData.executionTimeInNanos);
    }
  }

  public long getWaitMicros() {
    return metadata != null ? TimeUnit.NANOSECONDS.toMicros(metadata.getTotalTime()) : 0L;
  }

  public AsyncDescription.AsyncStatus getAsyncStatus() {
    if (requestContext.requestData instanceof AsyncRequestData) {
      return ((AsyncRequestData) requestContext.requestData).timedOut ? AsyncDescription.AsyncStatus.timedOut : AsyncDescription.AsyncStatus.completed;
    }

    // Only contexts whose request data is `AsyncRequestData` have a status.
    throw new IllegalStateException("Trying to get async status of non-async context");
  }
}
