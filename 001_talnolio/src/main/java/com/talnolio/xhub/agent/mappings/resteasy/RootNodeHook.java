package com.talnolio.xhub.agent.mappings.resteasy;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.mappings.rpi.XrHttpMappingAttached;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

/**
 * Captures the path string RESTEasy registers for each resource invoker (3.x addExpression).
 */
public class RootNodeHook extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    // $1 is the path and $2 the invoker; a later registration overwrites the stored path.
    CtMethod register = clazz.getMethod("addExpression", "(Ljava/lang/String;Lorg/jboss/resteasy/core/ResourceInvoker;)Lorg/jboss/resteasy/core/registry/MethodExpression;");
    register.insertBefore(
      "{" +
      "  if ($2 instanceof " + XrHttpMappingAttached.class.getName() + ") {" +
      "    ((" + XrHttpMappingAttached.class.getName() + ") $2).__xr__setPathMapping($1);" +
      "  }" +
      "}"
    );
  }
}
