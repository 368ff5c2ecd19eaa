/*
 * Reacts to a request context starting or ending by settling the async contexts attached to it.
 * Contexts still running go to the timeout service, and stopped ones go through the trace log and
 * the finisher. Both callbacks walk an array copy of the context's async list, so the list can
 * change while it is being walked.
 */
package com.talnolio.xrebel.async;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.async.sdk.AsyncSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.traces.TraceContext;
import com.talnolio.xrebel.sdk.traces.TraceLog;
import com.talnolio.xrebel.traces.SingleTraceCollector;

@Singleton
public class AsyncContextProcessor implements AsyncContextListener {


  private final AsyncTimeoutService timeoutService;
  private final TraceLog traceLog;

  @Inject
  public AsyncContextProcessor(AsyncTimeoutService timeoutService, TraceLog traceLog) {
    this.timeoutService = timeoutService;
    this.traceLog = traceLog;
  }

  @Override
  public void onStart(RequestContext context) {
    RequestContext[] asyncContexts = context.asyncContexts.toArray(new RequestContext[0]);
    for (RequestContext asyncContext : asyncContexts) {
      AsyncContext ac = (AsyncContext) asyncContext;

      // When the context being started is itself a timed-out async context, each attached child is
      // timed out with it.
      if (isAsyncContext(context)) {
        timeoutService.timeOut(ac);
      } else if (ac.isStopped()) {
        if (ac.hasCollector(TraceContext.class)) {
          SingleTraceCollector tc = (SingleTraceCollector) ac.getCollectorOrEmpty(TraceContext.class);
          traceLog.filterContext(tc.context);
        }
        AsyncSinks.finishContext(ac);
      } else {
        timeoutService.register(ac);
      }
    }
  }

  @Override
  public void onEnd(RequestContext context) {
    RequestContext[] asyncContexts = context.asyncContexts.toArray(new RequestContext[0]);
    for (RequestContext asyncContext : asyncContexts) {
      // Recursing on each child also reaches contexts nested several async levels deep, depth
      // first.
      timeoutService.finishContext((AsyncContext) asyncContext);
      onEnd(asyncContext);
    }
  }

  public boolean isAsyncContext(RequestContext context) {
    return context instanceof AsyncContext && ((AsyncContext) context).isTimedOut();
  }

}
