/*
 * Makes the targeted framework loader choose parent-first loading for names under two fixed
 * prefixes. It prepends a check to childFirst that returns false for them; a class without
 * childFirst is left as it is.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class EquinoxFrameworkClassLoaderProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass clazz)
      throws CannotCompileException {

    try {
      CtMethod childFirst = clazz.getDeclaredMethod("childFirst");
      // Any other name runs the original childFirst body unchanged.
      childFirst.insertBefore("{" +
                              "  if ($1.startsWith(\"com.talnolio\") || $1.startsWith(\"org.zeroturnaround\")) {" +
                              "    return false;" +
                              "  }" +
                              "}");
    } catch (NotFoundException ex) {
      // the method is optional
    }
  }
}
