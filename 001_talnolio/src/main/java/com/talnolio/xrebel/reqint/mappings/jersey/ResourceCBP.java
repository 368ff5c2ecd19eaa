/*
 * Adds __xr__getParent to Jersey's Resource and ResourceMethod, returning getParent() cast to
 * XrJerseyResource, then hands the class to the superclass with the interface given at
 * construction. One processor serves both classes; only that interface differs.
 */
package com.talnolio.xrebel.reqint.mappings.jersey;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

public class ResourceCBP extends InterfaceAddingCBP {
  ResourceCBP(Class<?> cls) {
    super(cls);
  }

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws NotFoundException, CannotCompileException {
    String interfaceName = XrJerseyResource.class.getName();
    try {
      clazz.addMethod(CtMethod.make(
        "public " + interfaceName + " __xr__getParent() {" +
        "  return (" + interfaceName + ") this.getParent();" +
        "}",
        clazz
      ));
    } catch (Exception e) {
      // When the getParent body can't be compiled, returning null makes prependParentPaths stop at
      // once, so this resource adds no parent paths.
      clazz.addMethod(CtMethod.make(
        "public " + interfaceName + " __xr__getParent() {" + 
        "  return null;" +
        "}",
        clazz
      ));
    }

    super.process(pool, loader, clazz);
  }
}
