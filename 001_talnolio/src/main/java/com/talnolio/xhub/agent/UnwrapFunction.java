/*
 * Stateless function shared through one instance. It casts its input to BuildInfo and returns its
 * isArtifactChecksum() result; other input types throw ClassCastException.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Function;

final class UnwrapFunction implements Function {

  private final static UnwrapFunction instance = new UnwrapFunction();

  private UnwrapFunction() {
  }

  @Override
  public Object apply(Object build) {
    return ((BuildInfo) build).isArtifactChecksum();
  }

  public static Function getInstance() {
    return instance;
  }
}
