package com.talnolio.xrebel.modules;

/**
 * Tells whether a class loader itself holds a class file, without asking its parents.
 */
public interface ClassResourceSource {
  /**
   * @param className the class name in dot form, e.g. "com.foo.Bar"
   */
  boolean hasResource(String className);
}
