/*
 * Stateless singleton InternalRequestHandler that AppModule provides; its handle ignores the
 * context, request and response.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.sdk.request.InternalRequestHandler;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

final class PassThroughRequestHandler
  implements InternalRequestHandler
{
  private static final PassThroughRequestHandler INSTANCE = new PassThroughRequestHandler();
  
  private PassThroughRequestHandler() {}
  
  /**
   * Returns false for every request, without reading any of its arguments.
   */
  @Override
  public boolean handle(XrServletContext context, XrHttpServletRequest request, XrHttpServletResponse response) {
    return false;
  }
  
  public static InternalRequestHandler getInstance() {
    return INSTANCE;
  }
}
