/*
 * Produces the filtered trace for a request by finding its single TraceContext, blocking until the
 * context's stack node filter has been set, then reading the filter's result. The wait uses the
 * context object's monitor, so whatever sets stackNodeFilter must notify on that same object for
 * the wait to end. Failures and interrupts are logged and turn into a null result, never an
 * exception.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.traces.TraceContext;

import java.util.Collection;

@Singleton
public class TraceProviderImpl implements TraceProvider {

  private static final Logger logger = LoggerFactory.getLogger("Trace");

  /**
   * After waiting, the filter can still be null if the thread was interrupted, and then null is
   * returned without calling get.
   */
  private FilteredTrace fetchStackNode(TraceContext traceCtx) {

    awaitStackNodeFilter(traceCtx);

    if (traceCtx.stackNodeFilter == null) {
      return null;
    }

    try {

      // Reading the result may block further, and any failure is logged below, so the method falls
      // through to null.
      return traceCtx.stackNodeFilter.get();

    } catch (InterruptedException e) {

      logger.warn("Stack node filtering was interrupted.", e);

    } catch (Exception e) {

      logger.error("Failed to get trace: ", e);
    }

    return null;
  }

  /**
   * Returns a copy carrying the trace id and stack node from the filter, with traceDataEnabled
   * taken from the context, not from the filtered result; returns null when there is no context or
   * no result.
   */
  @Override
  public FilteredTrace getTrace(RequestContext requestContext) {

    TraceContext traceCtx = getTraceContext(requestContext);

    if (traceCtx != null) {

      FilteredTrace trace = fetchStackNode(traceCtx);

      if (trace != null) {
        return new FilteredTrace(trace.traceId, trace.stackNode, traceCtx.traceDataEnabled);
      }
    }

    return null;
  }

  private TraceContext getTraceContext(RequestContext ctx) {

    // A null collection means no trace contexts were registered; more than one is logged, and the
    // first is then used anyway.
    Collection<TraceContext> tr = ctx.getElements(TraceContext.class);

    if (tr == null) {
      logger.info("TraceProvider.getTraceContext(): No trace context registered");
      return null;
    } else if (tr.size() != 1) {
      logger.info("There should be exactly 1 trace context registered during request: " + tr);
    }

    return tr.size() > 0 ? tr.iterator().next() : null;
  }

  /**
   * Blocks until stackNodeFilter is set, holding the context's monitor while checking.
   */
  private void awaitStackNodeFilter(TraceContext traceCtx) {
    synchronized (traceCtx) {
      // The loop rechecks after every wakeup; an interrupt restores the flag and stops waiting.
      while (traceCtx.stackNodeFilter == null) {
        try {
          traceCtx.wait();
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
          return;
        }
      }
    }
  }
}
