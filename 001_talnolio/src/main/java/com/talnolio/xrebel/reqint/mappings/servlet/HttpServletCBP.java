/*
 * Instruments the given class so that its declared service method passes its first argument to
 * ServletMappingDiscoveryModule.discoverMapping before any of the original body runs.
 */
package com.talnolio.xrebel.reqint.mappings.servlet;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class HttpServletCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod serviceMethod = ctClass.getDeclaredMethod("service");
    // $1 is the first parameter of service. A class that declares no service method fails on the
    // lookup above, and that NotFoundException is passed on to the caller.
    serviceMethod.insertBefore(ServletMappingDiscoveryModule.class.getName() + ".discoverMapping($1);");
  }

}
