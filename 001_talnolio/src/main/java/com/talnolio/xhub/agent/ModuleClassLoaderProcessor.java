/*
 * Adds the interface named by XrClassLoader to the targeted module loader class. It also compiles
 * into it a __xr__findResourceLocally method that returns findResource(name, false).
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.clint.XrClassLoader;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

public class ModuleClassLoaderProcessor extends InterfaceAddingCBP {

  public ModuleClassLoaderProcessor() {
    super(XrClassLoader.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool classPool, CtClass clazz)
      throws NotFoundException, CannotCompileException {
    super.addInterface(classPool, clazz);

    // findResource(String, boolean) must resolve on the target class or a superclass; otherwise
    // CannotCompileException leaves addInterface.
    CtMethod all = CtMethod
        .make("public java.net.URL __xr__findResourceLocally(String name) { " +
              " return findResource(name, false);" +
              "}", clazz);
    clazz.addMethod(all);
  }
}
