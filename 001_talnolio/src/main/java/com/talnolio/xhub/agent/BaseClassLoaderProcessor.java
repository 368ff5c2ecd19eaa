/*
 * Instruments the class loader class it is registered for. It first runs the inherited interface
 * step, then compiles a resource-lookup method into the class, then prepends a check to
 * loadClass(String, boolean). Names under the two prefixes in that check are loaded by the system
 * class loader first. Any other name runs the method's own body.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.clint.XrClassLoader;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

public class BaseClassLoaderProcessor extends InterfaceAddingCBP {

  public BaseClassLoaderProcessor() {
    super(XrClassLoader.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool classPool, CtClass clazz)
      throws NotFoundException, CannotCompileException {
    super.addInterface(classPool, clazz);

    // The compiled method calls getResourceLocally, so the target class or one of its superclasses
    // must declare it; otherwise CannotCompileException leaves addInterface.
    CtMethod all = CtMethod
        .make("public java.net.URL __xr__findResourceLocally(String name) { " +
              " return getResourceLocally(name);" +
              "}", clazz);
    clazz.addMethod(all);

    // Agent classes are loaded from the system class loader.
    try {
      CtMethod loadClass = clazz.getMethod("loadClass", "(Ljava/lang/String;Z)Ljava/lang/Class;");
      // $1 is the class name and $2 the resolve flag. A ClassNotFoundException thrown by the
      // system loader is not caught in the injected block, so it leaves loadClass without running
      // the original body.
      loadClass.insertBefore(
          "{" +
          "  Class __xr__class = null;" +
          "  if ($1 != null && ($1.startsWith(\"com.talnolio.xrebel\") ||" +
          " $1.startsWith(\"com.talnolio.xhub.agent\"))) {" +
          "    __xr__class = ClassLoader.getSystemClassLoader().loadClass($1);" +
          "    if (__xr__class != null && $2) {" +
          "      this.resolveClass(__xr__class);" +
          "    }" +
          "    if (__xr__class != null) {" +
          "      return __xr__class;" +
          "    }" +
          "  }" +
          "}");

    } catch (NotFoundException e) {
      // method is not found so it should be okay to ignore
    }
  }
}
