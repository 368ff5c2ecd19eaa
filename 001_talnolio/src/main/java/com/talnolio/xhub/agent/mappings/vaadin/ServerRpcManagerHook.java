package com.talnolio.xhub.agent.mappings.vaadin;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class ServerRpcManagerHook extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Only the applyInvocation(ServerRpcMethodInvocation) overload is patched. The invoked method
    // and the implementation class name are recorded before the original body runs.
    CtMethod m = ctClass.getMethod("applyInvocation", "(Lcom/vaadin/server/ServerRpcMethodInvocation;)V");
    m.insertBefore(VaadinMappingDiscoveryModule.class.getName() + ".discoverMapping(" +
      "  $0.getClass().getClassLoader(), $1.getMethod(), $0.implementation.getClass().getName());");
  }
}
