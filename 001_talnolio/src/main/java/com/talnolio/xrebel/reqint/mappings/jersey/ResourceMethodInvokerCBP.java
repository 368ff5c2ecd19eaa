/*
 * Inserts a call at the start of ResourceMethodInvoker.apply that passes the invoker's method
 * field and apply's first argument to JerseyMappingDiscoveryModule.discoverMapping.
 */
package com.talnolio.xrebel.reqint.mappings.jersey;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class ResourceMethodInvokerCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    CtMethod apply = clazz.getDeclaredMethod("apply");
    // Runs before apply's own code on every call; $0.method must be an instrumented ResourceMethod
    // or discoverMapping's cast fails.
    apply.insertBefore(
      JerseyMappingDiscoveryModule.class.getName() + ".discoverMapping($0.method, $1);"
    );
  }
}
