/*
 * Computes one CRC32 over a web app's files. Every resource path is listed and sorted, then each
 * path string followed by that file's bytes is fed into the digest.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class WebAppChecksum {

  public static Optional<String> checksumWebApp(WebApp webApp) throws IOException {
    Crc32Digest digest = new Crc32Digest();
    List<WebApp.ResourceEntry> resources = webApp.findResources("/", "");
    // An app with no resources gives absent rather than the checksum of nothing.
    if (resources.isEmpty()) {
      return Optional.absent();
    }
    Collections.sort(resources, ResourceComparator.getInstance());
    for (WebApp.ResourceEntry r : resources) {
      if (!isExcluded(r.path)) {
        digest.update(r.path).updateFrom(r.openStream());
      }
    }
    return Optional.of(digest.toString());

  }

  private static boolean isExcluded(String path) {
    // Skips any path containing a dot-prefixed segment, such as '/.git/config', and anything under
    // '/node_modules/'.
    return path.contains("/.") || path.startsWith("/node_modules/");
  }

}
