/*
 * Lazy fallback that names an app after its servlet context path, pairing the sanitized path with
 * the context-path source tag.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.util.tuple.Pair;

final class ContextPathSupplier implements Supplier {

  private final Optional<XrServletContext> context;

  private ContextPathSupplier(final Optional<XrServletContext> context) {
    this.context = context;
  }

  @Override
  public Object get() {
    // The optional must be present because get() is called on it directly; a null context path
    // becomes the empty string before sanitizing.
    final String contextPath = Optional.fromNullable(this.context.get().getContextPath()).or("");
    return Pair.of(PathNormalizer.sanitize(contextPath), DiscoverySources.contextPathSource);
  }

  public static Supplier create(final Optional optional) {
    return new ContextPathSupplier(optional);
  }
}
