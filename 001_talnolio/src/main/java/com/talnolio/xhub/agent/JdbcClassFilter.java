package com.talnolio.xhub.agent;

import com.talnolio.xrebel.util.ClassHierarchyBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared by the JDBC processors: which classes are never patched, and the hierarchy that selects
 * the implementations of the JDBC interfaces.
 */
public class JdbcClassFilter {

  private static final String[] EXCLUDED_PREFIXES = {
    "java/", "javax/", "jdk/", "sun/", "com/sun/", "com/talnolio/"
  };

  /**
   * The JDK's and the agent's own classes are left alone.
   */
  public static boolean isExcluded(String internalName) {
    if (internalName == null) {
      return true;
    }
    for (String prefix : EXCLUDED_PREFIXES) {
      if (internalName.startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Starts from the root interfaces and the known implementation class names; classes that extend
   * or implement any of them are added as they are seen.
   */
  public static ClassHierarchyBuilder buildHierarchy(Class[] roots, String[] seeds) {
    List<String> names = new ArrayList<String>();
    for (Class root : roots) {
      names.add(root.getName());
    }
    if (seeds != null) {
      for (String seed : seeds) {
        names.add(seed);
      }
    }
    return new ClassHierarchyBuilder(names);
  }
}
