package com.talnolio.xhub.agent.mappings.jersey;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class ResourceMethodInvokerHook extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    // Before apply runs, reports the invoker's method field and the processing context. The typed
    // apply(RequestProcessingContext) is hooked, not its bridge method.
    CtMethod apply = clazz.getMethod("apply",
        "(Lorg/glassfish/jersey/server/internal/process/RequestProcessingContext;)Lorg/glassfish/jersey/server/ContainerResponse;");
    apply.insertBefore(
      JerseyMappingDiscoveryModule.class.getName() + ".discoverMapping($0.getClass().getClassLoader(), $0.method, $1);"
    );
  }
}
