package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.apache.commons.io.IOUtils;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.util.filters.ClassNameFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the bytes of transformed classes that match the configured class filter to
 * "classdump/a/b/C.class" in the data directory; without a class filter nothing is written. A
 * later dump of the same class replaces the earlier one.
 */
public class ClassDumper {

  private static final Logger log = LoggerFactory.getLogger("Transforms");

  private final ClassNameFilter classFilter;
  private final File dumpDir;

  public ClassDumper(RebelConfiguration configuration) {
    this.classFilter = configuration.classFilter;
    this.dumpDir = new File(configuration.dataDirectory, "classdump");
  }

  /**
   * @param name the class name in dot or slash form
   */
  public void dumpClass(String name, byte[] bytes) {
    if (classFilter == null || name == null || !classFilter.matches(name)) {
      return;
    }
    File file = new File(dumpDir, name.replace('.', '/') + ".class");
    OutputStream out = null;
    try {
      file.getParentFile().mkdirs();
      out = new FileOutputStream(file);
      out.write(bytes);
    } catch (IOException e) {
      log.warn("Could not dump class " + name + " to " + file, e);
    } finally {
      IOUtils.closeQuietly(out);
    }
  }
}
