/*
 * Prepends a check to shouldBootDelegate in the targeted class so that names under two fixed
 * prefixes always report boot delegation. Any other name runs the original body.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class FelixModuleProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass clazz)
      throws CannotCompileException, NotFoundException {
    // Adds java.util to the imports this pool uses when compiling source.
    classPool.importPackage("java.util");
    insertBootDelegationCheck(clazz);
  }

  private void insertBootDelegationCheck(CtClass clazz)
      throws CannotCompileException, NotFoundException {
    // Unlike the Equinox processors, this does not catch a missing method: NotFoundException
    // leaves process.
    CtMethod shouldBootDelegate = clazz.getDeclaredMethod("shouldBootDelegate");
    shouldBootDelegate.insertBefore(
        "{ " +
        " if ($1.startsWith(\"org.zeroturnaround\")" +
        "   || $1.startsWith(\"com.talnolio\"))" +
        "    return true;" +
        "}");
  }

}
