/*
 * Patches the given class's handleMatch so that, once it returns, its first and third arguments go
 * to SpringMvcMappingDiscoveryModule.discoverMapping.
 */
package com.talnolio.xrebel.reqint.mappings.springmvc.cbp;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.mappings.springmvc.SpringMvcMappingDiscoveryModule;

/**
 * Discovers spring mvc mappings.
 */
public class AbstractHandlerMethodMappingCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod handleMatch = ctClass.getDeclaredMethod("handleMatch");
    // Code added with insertAfter runs only when handleMatch returns normally, so a call that
    // throws is not reported. $1 and $3 are its first and third parameters.
    handleMatch.insertAfter(SpringMvcMappingDiscoveryModule.class.getName() + ".discoverMapping($1, $3);");
  }

}
