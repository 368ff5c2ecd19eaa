/*
 * Prepends a check to isBootDelegationPackage in the targeted container class so that non-null
 * names under two fixed prefixes return true. Any other name runs the original method.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class EquinoxContainerProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass clazz)
      throws CannotCompileException {

    try {
      CtMethod isBootDelegationPackage = clazz.getDeclaredMethod("isBootDelegationPackage");
      isBootDelegationPackage
          .insertBefore("if ($1 != null && ($1.startsWith(\"com.talnolio\") || $1.startsWith(\"org.zeroturnaround\"))) { " +
                        " return true;" +
                        "}");
    } catch (NotFoundException ex) {
      // If the method is absent, the class name is logged at info level and the class is left
      // unchanged; compile errors still propagate to the caller.
      LoggerFactory.getLogger("Equinox").info("isBootDelegationPackage not found in " + clazz
          .getName());
    }
  }
}
