/*
 * Builds prefixed member names and dot-joined or slash-joined names, and uses Javassist either to
 * find a double-underscore twin of a method or to add a renamed copy of the method to its class.
 */
package com.talnolio.xrebel.util;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.CtNewMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;

import java.util.concurrent.atomic.AtomicInteger;

public class NoConflict {
  public static final String XREBEL_PREFIX = "__xr__";
  public static final String JREBEL_PREFIX = "__";

  // Suffix that keeps copied method names unique
  private static final AtomicInteger counter = new AtomicInteger(0);

  public static String name(String methodOrFieldName) {
    return XREBEL_PREFIX + methodOrFieldName;
  }

  public static String unshaded(String packageName, String name) {
    return packageName + "." + name;
  }

  public static String unshadedResource(String packageName, String name) {
    return packageName + "/" + name;
  }

  public static CtMethod getJRebelCopyInstead(CtMethod methodWithSameBehaviour) throws CannotCompileException {
    CtClass clazz = methodWithSameBehaviour.getDeclaringClass();
    try {
      // The lookup is by name alone within the declaring class; when no method named "__" plus the
      // name exists, the given method is returned.
      return clazz.getDeclaredMethod(JREBEL_PREFIX + methodWithSameBehaviour.getName());
    } catch (NotFoundException ex) {
      return methodWithSameBehaviour;
    }
  }

  public static CtMethod copyMethod(CtMethod method) throws CannotCompileException {
    CtClass clazz = method.getDeclaringClass();
    // Each copy gets the __xr__ prefix plus a counter shared by all calls, for example
    // "__xr__run1" and then "__xr__run2", so copies never share a name, even when made from
    // different threads.
    CtMethod protoType = CtNewMethod.copy(method, name(method.getName()) + counter.incrementAndGet(), clazz, null);
    clazz.addMethod(protoType);
    return protoType;
  }

}
