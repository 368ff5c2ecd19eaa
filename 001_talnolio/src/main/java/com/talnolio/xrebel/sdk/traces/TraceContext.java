package com.talnolio.xrebel.sdk.traces;

import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.time.TimeProvider;
import com.talnolio.xrebel.traces.FilteredTrace;

import java.util.concurrent.Future;

/**
 * The trace of one request context on one thread: its call tree, and later the filtered result.
 * Its clock is the trace's, so other timings on the thread share the trace's time base.
 */
public class TraceContext extends CollectorContext implements TimeProvider {

  public final CallTraceTree traceTree;
  /** The request context the trace belongs to. */
  public final RequestContext primaryContext;
  public final boolean traceDataEnabled;
  /** Async traces are filtered when their context is finished, not when the trace stops. */
  public volatile boolean async;
  /** Set once by TraceLog, guarded by this context's monitor, which is notified. */
  public Future<FilteredTrace> stackNodeFilter;

  private volatile boolean ending;
  private volatile boolean valid = true;
  private volatile boolean clean;

  public TraceContext(CallTraceTree traceTree, RequestContext primaryContext, boolean traceDataEnabled) {
    this.traceTree = traceTree;
    this.primaryContext = primaryContext;
    this.traceDataEnabled = traceDataEnabled;
    this.isTraceEnabled = primaryContext.isTraceEnabled;
  }

  /**
   * Once ending, no new calls are recorded; the trace stops when the open calls have returned.
   */
  public boolean ending() {
    return ending;
  }

  public void end() {
    ending = true;
  }

  public boolean valid() {
    return valid;
  }

  /**
   * The trace was handed over to a copy (a timed-out async context); the thread stops recording.
   */
  public void invalidate() {
    valid = false;
  }

  public boolean isClean() {
    return clean;
  }

  /**
   * Drops an invalidated trace from the thread's active contexts.
   */
  public void cleanup() {
    clean = true;
    CurrentSinks.stop(this);
  }

  @Override
  public void start() {
  }

  @Override
  public void stop() {
    super.stop();
  }

  @Override
  public long getTime() {
    return traceTree.getTime();
  }

  /**
   * A context over the same tree, for a request context that takes the trace over. The original
   * is ending by then, so the tree no longer changes.
   */
  public TraceContext createCopy() {
    TraceContext copy = new TraceContext(traceTree, primaryContext, traceDataEnabled);
    copy.async = async;
    return copy;
  }
}
