/*
 * Forwards request-context lifecycle events to the trace log, starting a trace with the root
 * method when a context starts and stopping it when the context stops.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.RequestContextListener;
import com.talnolio.xrebel.sdk.traces.TraceLog;

/**
 * Listener to tie TraceContexts with RequestContext stop and start event.
 */
@Singleton
public class RequestContextTraceListener implements RequestContextListener {

  private final TraceLog traceLog;

  @Inject
  public RequestContextTraceListener(TraceLog traceLog) {
    this.traceLog = traceLog;
  }

  @Override
  public void onContextStarted(RequestContext ctx, RootMethodInfo root) {
    traceLog.startTrace(ctx, root);
  }

  @Override
  public void onContextStopped(RequestContext ctx) {
    // The stopped context is not passed on; stopTrace takes no argument.
    traceLog.stopTrace();
  }
}
