/*
 * Keeps a growing set of class names in slash form and reports whether a class is one of them,
 * extends one or implements one. A match by superclass or interface also adds the class, so its
 * descendants match later. Only direct parents are checked, so parents must be seen before their
 * children.
 */
package com.talnolio.xrebel.util;

import com.talnolio.xhub.agent.bundled.org.objectweb.asm.ClassReader;
import com.talnolio.xrebel.util.tuple.Triple;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ClassHierarchyBuilder {

  protected final Set<String> classes = new HashSet<String>();

  public ClassHierarchyBuilder(String[] classList) {
    this(Arrays.asList(classList));
  }

  public ClassHierarchyBuilder(Collection<String> classList) {
    // Dotted names become slash names here because ClassReader reports names in that form.
    this.classes.addAll(ClassNameUtils.convertToInternalClassNames(classList));
  }

  private static final String DIRECT = "is";
  private static final String EXTENDS = "extends";
  private static final String IMPLEMENTS = "implements";

  /**
   * Only the header names are read from the bytecode: the class, its superclass and its direct
   * interfaces.
   */
  public final Triple<Boolean, String, String> checkAndUpdateAndReport(byte[] classBytes) {
    ClassReader cr = new ClassReader(classBytes);
    return checkAndUpdateAndReport(cr.getClassName(), cr.getSuperName(), cr.getInterfaces());
  }

  public final Triple<Boolean, String, String> checkAndUpdateAndReport(String cls, String superCls, String[] interfaces) {
    return checkAndUpdateAndReport(cls, superCls, interfaces, true);
  }

  /**
   * Returns the triple (matched, relation word, matched name). With the set {a/Base}, a class
   * b/Child whose superclass is a/Base gives (true, "extends", "a/Base") and adds b/Child, so a
   * later c/Leaf extending b/Child matches too. Passing update as false only reports.
   */
  public final Triple<Boolean, String, String> checkAndUpdateAndReport(String cls, String superCls, String[] interfaces, boolean update) {
    if (cls != null && classes.contains(cls)) {
      return Triple.of(true, DIRECT, cls);
    } else if (superCls != null && classes.contains(superCls)) {
      if (update) {
        classes.add(cls);
      }
      return Triple.of(true, EXTENDS, superCls);
    } else if (interfaces != null) {
      for (String interfaceCls : interfaces) {
        if (classes.contains(interfaceCls)) {
          if (update) {
            classes.add(cls);
          }
          return Triple.of(true, IMPLEMENTS, interfaceCls);
        }
      }
    }
    return Triple.of(false, null, null);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ": " + classes;
  }
}
