package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.util.BoundedLinkedHashMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Caches method signatures per class loader and class name.
 */
@Singleton
public class ClassMethodCache {
  private final Map<ClassLoader, Map<String, Set<MethodSignature>>> methodsByLoader = new HashMap<ClassLoader, Map<String, Set<MethodSignature>>>();

  /**
   * A loader's map is created on first request with a bound of 5000 and stays registered for that
   * loader.
   */
  public synchronized Map<String, Set<MethodSignature>> methodsFor(ClassLoader loader) {
    Map<String, Set<MethodSignature>> methods = methodsByLoader.get(loader);
    if (methods == null) {
      methods = Collections.synchronizedMap(new BoundedLinkedHashMap<String, Set<MethodSignature>>(5000));
      methodsByLoader.put(loader, methods);
    }
    return methods;
  }

  /**
   * Looks up the methods of the class in the given loader and then in its parents until an entry is found.
   */
  public Set<MethodSignature> findMethods(ClassLoader loader, String internalClassName) {
    Set<MethodSignature> methods;
    ClassLoader current = loader;
    do {
      methods = lookupMethods(current, internalClassName);
      // Once a non-null loader's parent is null the loop ends, so the null-loader key is only
      // consulted when the given loader is itself null.
      current = current != null ? current.getParent() : null;
    } while (current != null && methods == null);
    return methods;
  }

  private synchronized Set<MethodSignature> lookupMethods(ClassLoader loader, String internalClassName) {
    Map<String, Set<MethodSignature>> methods = methodsByLoader.get(loader);
    if (methods != null) {
      return methods.get(internalClassName);
    }
    return null;
  }
}
