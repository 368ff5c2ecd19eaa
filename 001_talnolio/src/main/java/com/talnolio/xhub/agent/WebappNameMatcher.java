/*
 * Matches a servlet context whose display name equals the configured name exactly, case included;
 * a context without a name never matches.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.sdk.servlet.XrServletContext;

public class WebappNameMatcher implements WebappMatcher {

  private final String name;

  public WebappNameMatcher(String name) {
    this.name = name;
  }

  @Override
  public boolean matches(XrServletContext servletContext) {
    String name = servletContext.getServletContextName();
    if (name != null && name.equals(this.name)) {
      return true;
    }
    return false;
  }

  @Override
  public String toString() {
    return String.format("WebappNameMatcher('%s')", this.name);
  }

}
