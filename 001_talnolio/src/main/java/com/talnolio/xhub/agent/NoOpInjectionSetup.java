/*
 * Stateless singleton InjectionSetup whose handleInjection leaves the context, request and
 * response untouched; AppModule provides it as the injection setup singleton.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.sdk.request.InjectionSetup;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

final class NoOpInjectionSetup
  implements InjectionSetup
{
  private static final NoOpInjectionSetup INSTANCE = new NoOpInjectionSetup();
  
  private NoOpInjectionSetup() {}
  
  /**
   * Empty body: no request or response is read or changed.
   */
  @Override
  public void handleInjection(XrServletContext ctx, XrHttpServletRequest request, XrHttpServletResponse response) {}
  
  public static InjectionSetup getInstance()
  {
    return INSTANCE;
  }
}
