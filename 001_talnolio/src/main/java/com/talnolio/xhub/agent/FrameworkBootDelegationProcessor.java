/*
 * Prepends a check to isBootDelegationPackage(String) that returns true for non-null names under
 * two fixed prefixes. A class without that method stays unchanged.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class FrameworkBootDelegationProcessor extends JavassistClassBytecodeProcessor {


  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass clazz)
      throws CannotCompileException {

    try {
      // Matched by exact descriptor, a String in and a boolean out. Unlike getDeclaredMethod,
      // getMethod may return a method declared in a superclass.
      CtMethod isBootDelegationPackage = clazz
          .getMethod("isBootDelegationPackage", "(Ljava/lang/String;)Z");
      isBootDelegationPackage
          .insertBefore("if ($1 != null && ($1.startsWith(\"com.talnolio\") || $1.startsWith(\"org.zeroturnaround\"))) { " +
                        " return true;" +
                        "}");
    } catch (NotFoundException ex) {
      // the method is optional
    }
  }
}
