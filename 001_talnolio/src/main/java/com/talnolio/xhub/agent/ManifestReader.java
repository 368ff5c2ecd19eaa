/*
 * Reads a manifest's main attributes from a URL into ManifestAppInfo and caches the result by the
 * URL's external form for the life of the singleton. Read failures also cache EMPTY, so a failing
 * URL is not retried.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.apache.commons.io.IOUtils;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Manifest;

@Singleton
public class ManifestReader {

  private static final Logger LOG = LoggerFactory.getLogger("MANIFEST.MF Reader");

  private final Map<String, ManifestAppInfo> manifestCache = new ConcurrentHashMap<String, ManifestAppInfo>();

  public ManifestAppInfo getManifest(URL source) {
    String key = source.toExternalForm();
    ManifestAppInfo manifest = manifestCache.get(key);
    // The get and put are not one atomic step, so two threads can both load the same URL; the
    // later put replaces the earlier.
    if (manifest == null) {
      manifest = loadManifest(source);
      manifestCache.put(key, manifest);
    }

    return manifest;
  }

  private ManifestAppInfo loadManifest(URL source) {
    InputStream is = null;

    try {
      is = source.openStream();
      Manifest manifest = new Manifest(is);

      return new ManifestAppInfo(Optional.of(source.toExternalForm()),
          manifest.getMainAttributes());
    } catch (FileNotFoundException e) {
      LOG.info("MANIFEST.MF not found at " + source);
    } catch (IOException e) {
      LOG.error("Error reading manifest.", e);
    } finally {
      IOUtils.closeQuietly(is);
    }

    return ManifestAppInfo.EMPTY;
  }
}
