/*
 * A stateless singleton that parses a project-id header string into a Long for Optional.transform.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Function;

final class ProjectIdParser implements Function {
  private static final ProjectIdParser INSTANCE = new ProjectIdParser();

  private ProjectIdParser() {}

  @Override
  public Object apply(Object projectIdObj) {
    // Throws NumberFormatException for non-numeric input, for example "12a". The caller catches
    // this.
    return Long.valueOf((String) projectIdObj);
  }

  public static Function getInstance() {
    return INSTANCE;
  }
}
