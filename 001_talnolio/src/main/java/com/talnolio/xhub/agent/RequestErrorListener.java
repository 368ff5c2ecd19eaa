/*
 * Remembers each request in a thread-local from beforeRequest until requestFinally. At that point
 * it asks the servlet error exception, if any, for its stack trace so the trace is registered.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.request.RequestListener;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.traces.RootMethodInfo;

/**
 * Registers error for each request
 */
@Singleton
public final class RequestErrorListener implements RequestListener {

  private static final ThreadLocal<XrHttpServletRequest> requestHolder = new ThreadLocal<XrHttpServletRequest>();

  public void rawRequest(XrServletContext context, XrHttpServletRequest request, XrHttpServletResponse response) {
  }

  /**
   * Stored for the current thread so requestFinally can find the request without parameters.
   */
  public void beforeRequest(XrServletContext context, XrHttpServletRequest request, RootMethodInfo rootMethod) {
      requestHolder.set(request);
  }

  @SuppressWarnings({"ThrowableResultOfMethodCallIgnored", "ThrowableResultIgnored"})
  public void requestFinally() {
    XrHttpServletRequest req = requestHolder.get();
    if (req != null) {
      Throwable t = (Throwable) req.getAttribute("javax.servlet.error.exception");
      if (t != null) {
        // Throwable.getStackTrace is instrumented by ThrowableStackTraceProcessor, so this call
        // hands the exception to ExceptionRegistry; the returned array is not needed.
        t.getStackTrace();
      }
      // Cleared only when a request was stored, so the next request on a pooled thread never sees
      // this one.
      requestHolder.remove();
    }
  }

}
