/*
 * Describes an application found through a class-loader resource, identified by the URL prefix
 * that comes before a class file or the manifest path. The two static factories strip that suffix
 * to get a base URL. The constructor then trims a nested archive path down to its outer archive,
 * and resolveUrl, equality and the checksum all work from that base. For the checksum, a file URL
 * is digested as a directory walk or as a single file, bundle URLs are skipped with a warning, and
 * other URLs are streamed.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Objects;
import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.AppNameSource;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.AppSource;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.AppSourceType;
import com.talnolio.xrebel.util.tuple.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ClassPathApp extends AppDescriptor {

  private static final Logger logger = LoggerFactory.getLogger("App Version");
  private final String basePath;
  private final boolean archiveBased;
  private final String loaderDescription;

  public ClassPathApp(final ClassLoader loader, final String basePath) {
    this(new WeakClassLoader(loader), basePath);
  }

  public ClassPathApp(final WeakClassLoader loader, final String basePath) {
    super(loader);
    // Keeps only the outer archive prefix, so 'jar:file:/a.war!/lib/x.jar!/' becomes
    // 'jar:file:/a.war!/'.
    this.basePath = JarPathUtil.trimToArchive(basePath);
    this.loaderDescription = loader.toString();
    // Reference comparison works because trimToArchive returns the very same String when it cuts
    // nothing, so a new instance means text after a '!/' was removed.
    this.archiveBased = basePath != this.basePath;
  }

  @Override
  public String describe() {
    return "ClassPath Resource '" + basePath + "' (" + loaderDescription + ")";
  }

  @Override
  public AppSource getAppSource() {
    return new AppSource(AppSourceType.CL_RESOURCE, basePath, loaderDescription);
  }

  @Override
  public Optional<URL> resolveUrl(final String name) throws MalformedURLException {
    return Optional.of(new URL(basePath + name));
  }

  public static Optional<ClassPathApp> fromClassName(final ClassLoader loader, final String fqcn) {
    Optional<ClassPathApp> descriptor = Optional.absent();

    if (fqcn != null) {
      // Turns the class name into a resource path, e.g. 'a.b.Main' becomes 'a/b/Main.class'.
      final String path = fqcn.replace('.', '/') + ".class";
      final URL url = findClassResource(loader, path);

      if (url != null) {
        String urlPath = url.toExternalForm();
        // A descriptor is built only when the URL ends with that path, and the remainder is the
        // code base: 'file:/app/classes/a/b/Main.class' gives 'file:/app/classes/'.
        if (urlPath.endsWith(path)) {
          final String base = urlPath.substring(0, urlPath.length() - path.length());
          descriptor = Optional.of(new ClassPathApp(loader, base));
        }
      }
    }

    return descriptor;
  }

  public static ClassPathApp fromManifest(final WeakClassLoader loader, final String urlPath) {
    final String manifest = "META-INF/MANIFEST.MF";
    ClassPathApp descriptor = null;

    // Returns null rather than absent when the URL does not end with the manifest path, so callers
    // must check for null.
    if (urlPath.endsWith(manifest)) {
      final String base = urlPath.substring(0, urlPath.length() - manifest.length());
      descriptor = new ClassPathApp(loader, base);
    }

    return descriptor;
  }

  private static URL findClassResource(final ClassLoader loader, final String path) {
    URL url;

    final ClassLoader l;
    // A null loader falls back to the system class loader; if that is null too, the static
    // system-resource lookup is used.
    if (loader == null) {
      l = ClassLoader.getSystemClassLoader();
    } else {
      l = loader;
    }

    if (l == null) {
      url = ClassLoader.getSystemResource(path);
    } else {
      url = l.getResource(path);
    }

    return url;
  }

  @Override
  public boolean isArchiveBased() {
    return this.archiveBased;
  }

  /**
   * Identity is the base path alone, so two loaders exposing the same code base compare equal.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(basePath);
  }

  @Override
  public boolean equals(Object obj) {
    boolean equals = false;

    if (obj instanceof ClassPathApp) {
      ClassPathApp other = (ClassPathApp) obj;
      equals = Objects.equal(this.basePath, other.basePath);
    }

    return equals;
  }

  @Override
  public Optional<String> computeChecksum() throws Exception {
    Optional<String> checksumComputed = Optional.absent();
    // Drops any nested-entry part and the leading 'jar:', e.g. 'jar:file:/x.jar!/' becomes
    // 'file:/x.jar'.
    String classpath = StringUtils.splitByWholeSeparator(basePath, "!/")[0];
    classpath = StringUtils.stripStart(classpath, "jar:");
    URL url = new URL(classpath);

    String protocol = url.getProtocol();
    if ("file".equals(protocol)) {
      // A directory is hashed through DirectoryChecksum; a plain file gets a CRC32 of its bytes,
      // and Crc32Digest closes the stream.
      File file = new File(url.toURI());
      if (file.isDirectory()) {
        checksumComputed = DirectoryChecksum.checksumDirectory(file);
      } else {
        checksumComputed = Optional.of(Crc32Digest.compute(new FileInputStream(file)));
      }
    } else if ("bundleresource".equals(protocol) || "bundle".equals(protocol)) {
      logger.warn("Can't compute checksum for bundle resource {}", basePath);
    } else {
      // Any other protocol is read through the URL's own stream.
      checksumComputed = Optional.of(Crc32Digest.compute(url.openStream()));
    }

    return checksumComputed;
  }

  @Override
  public Optional<Pair<String, AppNameSource>> getAppName() {
    return Optional.absent();
  }

}
