package com.talnolio.xrebel.sdk.appsourceinfo;

import com.talnolio.xrebel.sdk.servlet.XrServletContext;

/**
 * The application is the web application of this servlet context.
 */
public class WebAppSourceInfo implements AppSourceInfo {
  public final XrServletContext servletContext;

  public WebAppSourceInfo(XrServletContext servletContext) {
    this.servletContext = servletContext;
  }
}
