/*
 * Fixed collector built around one trace context: its count is always 1, its stop stops that
 * context, and it refuses every addition.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.sdk.collectors.Collector;
import com.talnolio.xrebel.sdk.collectors.Stoppable;
import com.talnolio.xrebel.sdk.traces.TraceContext;

import java.util.Arrays;
import java.util.Collection;

/**
 * Collector holding a single given trace; further traces are not accepted.
 */
public class SingleTraceCollector implements Collector, Stoppable {

  public final TraceContext context;

  public SingleTraceCollector(TraceContext context) {
    this.context = context;
  }

  /**
   * Always returns false, so the single trace can never be joined by another.
   */
  public boolean tryAdd(TraceContext t) {
    return false;
  }

  @Override
  public Collection<TraceContext> getAll() {
    return Arrays.asList(context);
  }

  @Override
  public void stop() {
    context.stop();
  }

  @Override
  public int count() {
    return 1;
  }

  /**
   * Any argument that is not a TraceContext makes the cast throw ClassCastException.
   */
  @Override
  public boolean add(Object e) {
    return tryAdd((TraceContext)e);
  }
}
