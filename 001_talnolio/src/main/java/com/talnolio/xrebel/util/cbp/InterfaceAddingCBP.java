/*
 * Adds a named interface to classes during Javassist processing, without declaring it twice.
 * process skips interfaces only when filterOutInterfaces is set, then checks the class file's own
 * interface list before adding. addInterface and notYetPatched are protected, so subclasses can
 * change how the interface is added or detected.
 */
package com.talnolio.xrebel.util.cbp;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class InterfaceAddingCBP extends JavassistClassBytecodeProcessor {

  private final String interfaceName;
  private final boolean filterOutInterfaces;

  public InterfaceAddingCBP(Class<?> interfaceClass) {
    this(interfaceClass.getName());
  }

  public InterfaceAddingCBP(String interfaceName) {
    this(interfaceName, false);
  }

  public InterfaceAddingCBP(String interfaceName, boolean filterOutInterfaces) {
    this.interfaceName = interfaceName;
    this.filterOutInterfaces = filterOutInterfaces;
  }

  public void process(ClassPool pool, ClassLoader l, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // With the default false flag, interface types are patched as well.
    if ((!filterOutInterfaces || !ctClass.isInterface()) && notYetPatched(ctClass)) {
      addInterface(pool, ctClass);
    }
  }

  protected void addInterface(ClassPool pool, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(pool.get(interfaceName));
  }

  protected boolean notYetPatched(CtClass ctClass) throws NotFoundException {
    // Only interfaces declared directly in this class file are scanned, so a class inheriting the
    // interface from a superclass still gets it added.
    for (String implementedInterface : ctClass.getClassFile2().getInterfaces()) {
      if (interfaceName.equals(implementedInterface)) {
        return false;
      }
    }
    return true;
  }

}
