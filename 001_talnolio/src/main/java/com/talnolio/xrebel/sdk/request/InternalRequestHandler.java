package com.talnolio.xrebel.sdk.request;

import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

/**
 * Answers requests meant for the agent itself.
 */
public interface InternalRequestHandler {

  /**
   * @return true when the request was answered here
   */
  boolean handle(XrServletContext context, XrHttpServletRequest request, XrHttpServletResponse response);
}
