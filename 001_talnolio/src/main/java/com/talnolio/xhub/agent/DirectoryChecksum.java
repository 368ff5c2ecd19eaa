package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

public class DirectoryChecksum {

  /**
   * Absent when the top level has no entries other than node_modules. node_modules is filtered
   * only at the top level.
   */
  public static Optional<String> checksumDirectory(File dir) throws IOException {
    File[] list = dir.listFiles(new NodeModulesFilter());
    if (list.length > 0) {
      Crc32Digest digest = new Crc32Digest();
      checksumFiles(digest, list);
      return Optional.of(digest.toString());
    }
    return Optional.absent();
  }

  private static void checksumFiles(Crc32Digest digest, File[] files) throws IOException {
    // Sorting keeps the checksum independent of listing order. Each entry adds its full path and
    // then its contents, and names starting with '.' are skipped.
    Arrays.sort(files);
    for (File file : files) {
      String name = file.getName();
      if (!isHidden(name)) {
        digest.update(file.getPath());
        if (file.isDirectory()) {
          checksumFiles(digest, file.listFiles());
        } else {
          digest.updateFrom(new FileInputStream(file));
        }
      }
    }
  }

  private static boolean isHidden(String name) {
    return name.startsWith(".");
  }

  private static final class NodeModulesFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
      return !name.equals("node_modules");
    }
  }

}
