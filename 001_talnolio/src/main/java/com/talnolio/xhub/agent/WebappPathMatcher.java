package com.talnolio.xhub.agent;

import com.talnolio.xrebel.sdk.servlet.XrServletContext;

/**
 * Matches a servlet context whose context path equals the configured path exactly, so "/shop" does
 * not match "/shop/"; a null path never matches.
 */
public class WebappPathMatcher implements WebappMatcher {

  private final String path;

  public WebappPathMatcher(String path) {
    this.path = path;
  }

  @Override
  public boolean matches(XrServletContext servletContext) {
    String contextPath = servletContext.getContextPath();
    if (contextPath != null && contextPath.equals(this.path)) {
      return true;
    }
    return false;
  }

  @Override
  public String toString() {
    return String.format("WebappPathMatcher('%s')", this.path);
  }

}
