package com.talnolio.xrebel.sdk.request;

import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.traces.RootMethodInfo;

/**
 * Called from code injected into servlet containers around each request. Request and response are
 * passed untyped: objects that are not Xr request/response views are ignored.
 */
public interface RequestIntegration {

  /**
   * @return true when the request was answered internally and the container must not serve it
   */
  boolean fireRawRequest(XrServletContext context, Object request, Object response);

  void fireBeforeRequest(XrServletContext context, Object request, RootMethodInfo rootMethodInfo);

  void fireRequestFinally(XrServletContext context);
}
