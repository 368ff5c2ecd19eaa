/*
 * Placeholder application for a class loader with no real code base. It reports a fixed pseudo
 * servlet-context source, resolves no URLs, offers no name or checksum, and is not archive based.
 * Identity rests on the loader's string form, captured at construction.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Objects;
import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.AppNameSource;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.AppSource;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.AppSourceType;
import com.talnolio.xrebel.util.tuple.Pair;

import java.net.MalformedURLException;
import java.net.URL;

public class PseudoApp extends AppDescriptor {

  private final String description;

  public PseudoApp(final ClassLoader loader) {
    super(new WeakClassLoader(loader));
    // The loader's text is captured once, so describe, equals and hashCode keep working after the
    // weak reference clears.
    this.description = getLoaderRef().toString();
  }

  @Override
  public String describe() {
    return "Pseudo App (" + description + ")";
  }

  @Override
  public AppSource getAppSource() {
    return new AppSource(AppSourceType.WEB_APP, "PSEUDO_SERVLET_CONTEXT", "Pseudo Servlet Context");
  }

  @Override
  public Optional<URL> resolveUrl(final String name) throws MalformedURLException {
    return Optional.absent();
  }

  @Override
  public boolean isArchiveBased() {
    return false;
  }

  @Override
  public Optional<Pair<String, AppNameSource>> getAppName() {
    return Optional.absent();
  }

  @Override
  public Optional<String> computeChecksum() throws Exception {
    return Optional.absent();
  }

  @Override
  public int hashCode() {
    // Hash and equality use that captured text rather than the loader object.
    return Objects.hashCode(description);
  }

  @Override
  public boolean equals(Object obj) {
    boolean equals = false;

    if (obj instanceof PseudoApp) {
      equals = Objects.equal(description, ((PseudoApp) obj).description);
    }

    return equals;
  }

}
