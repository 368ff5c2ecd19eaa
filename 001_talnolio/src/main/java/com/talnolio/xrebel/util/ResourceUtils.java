package com.talnolio.xrebel.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * URL helpers for resources found inside jar files. Runs before the agent's libraries are
 * reachable, so it uses the JDK only.
 */
public class ResourceUtils {

  private static final String JAR_URL_SEPARATOR = "!/";

  /**
   * True for jar: URLs and the jar-like protocols of application servers (zip, wsjar, vfszip).
   */
  public static boolean isJarURL(URL url) {
    String protocol = url.getProtocol();
    return "jar".equals(protocol) || "zip".equals(protocol) || "wsjar".equals(protocol) || "vfszip".equals(protocol);
  }

  /**
   * The URL of the jar file itself: jar:file:/a/b.jar!/c/D.class gives file:/a/b.jar. A URL that
   * can't be cut is returned unchanged.
   */
  public static URL extractJarFileURL(URL jarUrl) {
    String urlFile = jarUrl.getFile();
    int separatorIndex = urlFile.indexOf(JAR_URL_SEPARATOR);
    String jarFile = separatorIndex != -1 ? urlFile.substring(0, separatorIndex) : urlFile;
    try {
      return new URL(jarFile);
    }
    catch (MalformedURLException e) {
      // A plain path without a protocol, as zip: URLs of some servers give.
      if (!jarFile.startsWith("/")) {
        jarFile = "/" + jarFile;
      }
      try {
        return new URL("file:" + jarFile);
      }
      catch (MalformedURLException e2) {
        return jarUrl;
      }
    }
  }

  /**
   * The file a file: URL points at. Null for other protocols.
   */
  public static File getFile(URL url) {
    if (!"file".equals(url.getProtocol())) {
      return null;
    }
    try {
      return new File(url.toURI());
    }
    catch (URISyntaxException | IllegalArgumentException e) {
      // Spaces and other characters left unescaped in the URL.
      try {
        return new File(URLDecoder.decode(url.getFile(), "UTF-8"));
      }
      catch (java.io.UnsupportedEncodingException e2) {
        return new File(url.getFile());
      }
    }
  }
}
