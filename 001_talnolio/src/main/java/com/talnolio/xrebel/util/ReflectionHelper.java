/*
 * Wraps one object to test its type against names by walking superclasses and interfaces, to call
 * its public no-argument methods and to read fields declared anywhere in its class chain.
 * callChain wraps each result in turn to follow a path of calls, and getKnownInterface finds the
 * first interface from a given set.
 */
package com.talnolio.xrebel.util;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Splitter;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;

public class ReflectionHelper {

  private static final Logger log = LoggerFactory.getLogger("ReflectionHelper");
  private final Object object;

  public ReflectionHelper(Object object) {
    this.object = object;
  }

  public boolean implementsInterface(String interfaceName) {
    return implementsInterface(myClass(), interfaceName);
  }

  /**
   * Looks at each direct interface and its superinterfaces, then repeats on the superclass, so an
   * interface inherited anywhere up the tree is found.
   */
  private static boolean implementsInterface(Class<?> clazz, String interfaceName) {
    for (Class<?> iFace: clazz.getInterfaces()) {
      if (iFace.getName().equals(interfaceName) || implementsInterface(iFace, interfaceName))
        return true;
    }
    if (clazz.getSuperclass() != null) {
      if (implementsInterface(clazz.getSuperclass(), interfaceName))
        return true;
    }
    return false;
  }

  public Object call(String methodName){
    try {
      Method method = myClass().getMethod(methodName);
      return method.invoke(object);
    } catch (Exception e){
      log.error("Failed to call method " + methodName + " on object " + myClass().getName(), e);
      // Any failure, including an exception thrown by the called method, is logged and rethrown
      // unchecked.
      throw new RuntimeException(e);
    }
  }

  public boolean extendsClass(String className) {
    // The object's own class counts, so passing its own name gives true; after that each
    // superclass is compared by exact name.
    if (extendsClass(myClass(), className)) {
      return true;
    } else {
      for (Class<?> clazz = myClass().getSuperclass(); clazz != null; clazz = clazz.getSuperclass()) {
        if (extendsClass(clazz, className)) {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean extendsClass(Class<?> clazz, String className) {
    return clazz.getName().equals(className);
  }

  public Object getPrivateField(String fieldName) {
    try {
      Field declaredField = getFieldFromSuperClass(fieldName);
      // Any failure here, or a missing field, returns null, which cannot be told apart from a
      // field that holds null.
      declaredField.setAccessible(true);
      return declaredField.get(object);
    } catch (Exception e) {
      log.error("Failed to get field " + fieldName + " from object " + myClass().getName());
      return null;
    }
  }

  private Class<?> myClass() {
    return object.getClass();
  }

  private Field getFieldFromSuperClass(String fieldName) throws NoSuchFieldException {
    Class<?> clazz = myClass();
    // The first class up the chain that declares the name wins, which hides fields of the same
    // name higher up.
    while (clazz != null) {
      try {
        return clazz.getDeclaredField(fieldName);
      } catch (NoSuchFieldException nsfe) {
        clazz = clazz.getSuperclass();
      }
    }
    throw new NoSuchFieldException("Did not find the field " + fieldName + " in " + myClass() + " or in any of it's superclasses");
  }

  /**
   *
   * @param object the object the first method is called on
   * @param linkOfMethods slash separated chain of methods
   * @return the return of the last call
   */
  public static Object callChain(Object object, String linkOfMethods) {
    ReflectionHelper h = new ReflectionHelper(object);
    Object o = null;
    // Example: "getRequest/getSession" calls getRequest() on the object, then getSession() on its
    // result, and returns that last value.
    for (String method: Splitter.on("/").split(linkOfMethods)) {
      o = h.call(method);
      h = new ReflectionHelper(o);
    }
    return o;
  }

  public static Class<?> getKnownInterface(Class<?> clazz, Set<String> knownInterfaces) {
    if (clazz == null || clazz == Object.class)
      return null;
    
    // Depth-first in declaration order: a direct interface in the set wins, otherwise its
    // superinterfaces are searched before the next one, and the superclass only after all of them.
    for (Class<?> intface : clazz.getInterfaces()) {
      if (knownInterfaces.contains(intface.getName())) {
        return intface;
      } else {
        Class<?> intfaceInterface = getKnownInterface(intface, knownInterfaces);
        if (intfaceInterface != null)
          return intfaceInterface;
      }
    }

    return getKnownInterface(clazz.getSuperclass(), knownInterfaces);
  }
}
