/*
 * Describes a servlet web application through a weakly held servlet context plus the context class
 * loader current at creation. Context path and display name are copied at construction for
 * describe, equality and the app source. Resource URLs, listings, streams and the app name go back
 * to the live context, and each lookup warns and yields nothing once the context is collected. The
 * checksum walks all resources through WebAppChecksum. The name prefers the display name and falls
 * back to the context path.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Objects;
import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.AppNameSource;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.AppSource;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.AppSourceType;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.util.tuple.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class WebApp extends AppDescriptor {

  private static final Logger logger = LoggerFactory.getLogger("App Version");

  /**
   * Weak so this descriptor does not keep the servlet context reachable.
   */
  private final WeakReference<XrServletContext> contextRef;
  private final String contextPath;
  private final String contextName;

  public WebApp(final ClassLoader loader, final XrServletContext context) {
    super(new WeakClassLoader(loader));
    this.contextRef = new WeakReference<XrServletContext>(context);
    // Copied eagerly so describe, equals and getAppSource keep working after the context is
    // collected.
    this.contextPath = context.getContextPath();
    this.contextName = context.getServletContextName();
  }

  private Optional<XrServletContext> getContext() {
    XrServletContext contextInstance = contextRef.get();
    if (contextInstance == null) {
      logger.warn("Trying to access GC'd ServletContext through AppSource " + describe());
    }
    return Optional.fromNullable(contextInstance);
  }

  @Override
  public String describe() {
    return "Web App '" + contextPath + "' (" + contextName + ")";
  }

  @Override
  public AppSource getAppSource() {
    return new AppSource(AppSourceType.WEB_APP, contextPath, contextName);
  }

  public static WebApp create(final XrServletContext context) {
    // Takes the calling thread's context class loader, read through a privileged action.
    final ClassLoader loader = (ClassLoader) Privileged.runPrivileged(ContextClassLoaderAction.getInstance());
    return new WebApp(loader, context);
  }

  @Override
  public Optional<URL> resolveUrl(final String name) throws MalformedURLException {
    Optional<URL> url = Optional.absent();
    Optional<XrServletContext> context = getContext();

    if (context.isPresent()) {
      // Names are made absolute, e.g. 'META-INF/x' becomes '/META-INF/x'; a missing resource gives
      // absent.
      url = Optional.fromNullable(context.get().getResource("/" + name));
    }

    return url;
  }

  public List<ResourceEntry> findResources(final String path, final String endsWith) {
    List<ResourceEntry> resources = new ArrayList<ResourceEntry>();
    Optional<XrServletContext> context = getContext();

    if (context.isPresent()) {
      collectResources(context.get(), resources, path, endsWith);
    }

    return resources;
  }

  private void collectResources(
      final XrServletContext context,
      final List<ResourceEntry> resources,
      final String path,
      final String endsWith) {

    // Recursive walk: entries ending in '/' are descended, and other entries are kept if they end
    // with endsWith, so an empty endsWith keeps every file. A null listing ends that branch.
    @SuppressWarnings("unchecked")
    final Set<String> paths = context.getResourcePaths(path);
    if (paths != null) {
      for (String subPath : paths) {
        if (subPath.endsWith("/")) {
          collectResources(context, resources, subPath, endsWith);
        } else if (subPath.endsWith(endsWith)) {
          resources.add(new ResourceEntry(subPath));
        }
      }
    }
  }

  @Override
  public boolean isArchiveBased() {
    return true;
  }

  @Override
  public int hashCode() {
    // Hash and equality use the context path alone, so two apps at the same path compare equal
    // whatever their loaders.
    return Objects.hashCode(contextPath);
  }

  @Override
  public boolean equals(Object obj) {
    boolean equals = false;

    if (obj instanceof WebApp) {
      WebApp other = (WebApp) obj;
      equals = Objects.equal(this.contextPath, other.contextPath);
    }

    return equals;
  }

  @Override
  public Optional<String> computeChecksum() throws IOException {
    return WebAppChecksum.checksumWebApp(this);
  }

  @SuppressWarnings("unchecked")
  @Override
  public Optional<Pair<String, AppNameSource>> getAppName() {
    Optional<Pair<String, AppNameSource>> optionalAppName = Optional.absent();
    Optional<XrServletContext> context = getContext();

    if (context.isPresent()) {
      // A non-null display name becomes a sanitized name with the display-name tag; otherwise
      // ContextPathSupplier produces the sanitized context path with its own tag.
      optionalAppName = Optional.of((Pair<String, AppNameSource>)
          Optional.fromNullable(context.get().getServletContextName())
              .transform(AppNameFunction.getInstance())
              .or(ContextPathSupplier.create(context)));
    }

    return optionalAppName;
  }

  /**
   * Non-static inner class, so each entry opens streams through its owning WebApp's context.
   */
  public class ResourceEntry {
    public final String path;

    public ResourceEntry(final String path) {
      this.path = path;
    }

    public InputStream openStream() throws IOException {
      InputStream in = null;
      // Prefixes '/' when missing, e.g. 'a.txt' becomes '/a.txt'.
      String correctPath = path.startsWith("/") ? path : "/" + path;
      Optional<XrServletContext> context = getContext();

      if (context.isPresent()) {
        in = context.get().getResourceAsStream(correctPath);

        // Unlike resolveUrl, a missing resource or context throws IllegalStateException instead of
        // yielding empty.
        if (in == null) {
          throw new IllegalStateException("Did not find resource while trying to open stream: " + correctPath);
        }

      } else {
        throw new IllegalStateException("Did not find servlet context while trying to open stream: " + correctPath);
      }

      return in;
    }
  }

}
