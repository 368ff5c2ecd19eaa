package com.talnolio.xhub.agent.mappings.springmvc;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

/**
 * Discovers Spring MVC 3.1+ mappings: the matched mapping and the request of handleMatch.
 */
public class HandlerMethodMappingHook extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod handleMatch = ctClass.getDeclaredMethod("handleMatch");
    // insertAfter hooks only normal returns, so a handleMatch that throws reports nothing.
    handleMatch.insertAfter(SpringMvcMappingDiscoveryModule.class.getName() + ".discoverMapping($0.getClass().getClassLoader(), $1, $3);");
  }

}
