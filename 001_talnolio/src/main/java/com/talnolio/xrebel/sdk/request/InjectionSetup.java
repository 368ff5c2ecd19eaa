package com.talnolio.xrebel.sdk.request;

import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

/**
 * Installs the interceptors that add content to a response, if any, before a request is served.
 */
public interface InjectionSetup {
  void handleInjection(XrServletContext context, XrHttpServletRequest request, XrHttpServletResponse response);
}
