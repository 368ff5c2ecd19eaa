/*
 * Adds the interface named by XrClassLoader to the targeted loader class. It also compiles into
 * that class a __xr__findResourceLocally method that returns findLocalResource(name).
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.clint.XrClassLoader;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

public class EquinoxDefaultClassLoaderProcessor extends InterfaceAddingCBP {

  public EquinoxDefaultClassLoaderProcessor() {
    super(XrClassLoader.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool classPool, CtClass clazz)
      throws NotFoundException, CannotCompileException {
    super.addInterface(classPool, clazz);

    // Compiled against clazz, so findLocalResource must resolve on the class or its superclasses,
    // or CannotCompileException propagates.
    CtMethod all = CtMethod
        .make("public java.net.URL __xr__findResourceLocally(String name) { " +
               " return findLocalResource(name);" +
               "}", clazz);
    clazz.addMethod(all);
  }
}
