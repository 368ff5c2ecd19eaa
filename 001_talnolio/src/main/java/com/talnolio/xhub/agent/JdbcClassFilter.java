package com.talnolio.xhub.agent;

import com.talnolio.xrebel.util.ClassHierarchyBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shared by the JDBC processors: which classes are never patched, and the hierarchy that selects
 * the implementations of the JDBC interfaces.
 */
public class JdbcClassFilter {

  // Set of class names, null when the hierarchy or no filter is used
  private final Set<String> classNames;
  // Nullable hierarchy
  private final ClassHierarchyBuilder hierarchy;

  /**
   * @param roots            the java.sql interfaces the classes implement
   * @param ctClasses        class names; null lets every class pass that is not excluded
   * @param dynamicHierarchy if true, ctClasses seed a class hierarchy below the roots, otherwise
   *                         they are the names of the classes to patch
   */
  public JdbcClassFilter(String[] roots, String[] ctClasses, boolean dynamicHierarchy) {
    Set<String> classNames = null;
    ClassHierarchyBuilder hierarchy = null;
    if (dynamicHierarchy) {
      try {
        Class[] rootClasses = new Class[roots.length];
        for (int i = 0; i < roots.length; i++) {
          rootClasses[i] = ClassLoader.getSystemClassLoader().loadClass(roots[i]);
        }
        hierarchy = buildHierarchy(rootClasses, ctClasses);
      } catch (ClassNotFoundException e) {
        // leave the hierarchy unset
      }
    } else if (ctClasses != null) {
      classNames = new HashSet<String>();
      for (String cls : ctClasses) {
        classNames.add(cls.replace('.', '/'));
      }
    }
    this.classNames = classNames;
    this.hierarchy = hierarchy;
  }

  /**
   * Whether a class (slash-separated name) is one to patch: not excluded, and in the hierarchy or
   * the name set when there is one.
   */
  public boolean accepts(String className, byte[] buffer) {
    if (isExcluded(className)) {
      return false;
    }
    if (hierarchy != null) {
      return hierarchy.checkAndUpdateAndReport(buffer).left;
    }
    return classNames == null || classNames.contains(className);
  }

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
