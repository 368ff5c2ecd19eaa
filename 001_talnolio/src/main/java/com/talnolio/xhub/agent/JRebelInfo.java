/*
 * Looks up two agent install classes by name once, lazily, and caches what it finds as a string
 * map. getInfo() is synchronized, so only the first caller runs detection and every caller gets
 * the same map. jrebelPresent is set in both outcomes, while jrebelCore is set only on a hit, and
 * jrebelVersion and jrebelBuild only when the class also has a Package.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

public final class JRebelInfo {

  private static final Logger LOG = LoggerFactory.getLogger("JRebel");

  public static final JRebelInfo INSTANCE = new JRebelInfo();
  private Map<String, String> info;

  private JRebelInfo() {
  }

  public synchronized Map<String, String> getInfo() {
    if (info == null) {
      detectJRebel();
    }
    return this.info;
  }

  private boolean detectJRebel() {
    info = new HashMap<String, String>();

    Class clazz = null;
    boolean legacy = true;
    try {
      // The legacy name is tried first, so if both classes exist the core is reported as legacy.
      clazz = Class.forName("com.talnolio.javarebel.java5.AgentInstall");
      legacy = true;
    } catch (ClassNotFoundException e) {
      try {
        clazz = Class.forName("com.talnolio.javarebel.Install");
        legacy = false;
      } catch (ClassNotFoundException e2) {
      }
    }
    if (clazz != null) {
      StringBuilder builder = new StringBuilder();
      builder.append(legacy ? "legacy core, version " : "new core, version ");
      info.put("jrebelCore", legacy ? "legacy" : "griffin");
      Package pkg = clazz.getPackage();
      if (pkg != null) {
        // Either value is null when the manifest lacks it; the log line then shows null and the
        // map stores null.
        String version = pkg.getSpecificationVersion();
        String build = pkg.getImplementationVersion();
        builder.append(version);
        builder.append(" (");
        builder.append(build);
        builder.append(")");
        info.put("jrebelVersion", version);
        info.put("jrebelBuild", build);
      }
      info.put("jrebelPresent", "true");
      LOG.info("JRebel is present, " + builder.toString());
      return true;
    } else {
      info.put("jrebelPresent", "false");
      LOG.info("JRebel not present.");
      return false;
    }
  }
}
