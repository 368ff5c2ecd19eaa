/*
 * Stateless singleton function that turns a raw servlet display name into a pair of its sanitized
 * form and the display-name source tag, applied as a transform on an optional name.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Function;
import com.talnolio.xrebel.util.tuple.Pair;

final class AppNameFunction implements Function {

  private static final AppNameFunction INSTANCE = new AppNameFunction();

  private AppNameFunction() {}

  @Override
  public Object apply(final Object o) {
    final String name = (String) o;
    return Pair.of(PathNormalizer.sanitize(name), DiscoverySources.displayNameSource);
  }

  public static Function getInstance() {
    return INSTANCE;
  }
}
