/*
 * Turns configured lines into matchers and reports a hit if any of them matches a servlet context.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.sdk.servlet.XrServletContext;

import java.util.ArrayList;
import java.util.List;

public class WebappMatcherList {

  private final List<WebappMatcher> matchers = new ArrayList<WebappMatcher>();

  /**
   * A line starting with "/" matches a context path, and a line wrapped in double quotes matches a
   * context name; any other line is silently ignored.
   */
  public WebappMatcherList(List<String> matchers) {
    for (String matcher : matchers) {
      if (matcher.startsWith("/")) {
        this.matchers.add(new WebappPathMatcher(matcher));
      } else if (matcher.startsWith("\"") && matcher.endsWith("\"")) {
        this.matchers.add(new WebappNameMatcher(stripQuotes(matcher)));
      }
    }
  }

  public boolean matches(XrServletContext servletContext) {
    for (WebappMatcher matcher : matchers) {
      if (matcher.matches(servletContext)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Strings shorter than 3 characters are returned as they are, so a pair of quotes alone is
   * matched literally, while "\"My App\"" becomes My App.
   */
  private String stripQuotes(String quoted) {
    if (quoted == null || quoted.length() < 3) {
      return quoted;
    }
    return quoted.substring(1, quoted.length() - 1);
  }

}
