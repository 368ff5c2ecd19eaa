/*
 * Hooks addExpression of the processed class so that when an invoker implementing
 * XrHttpMappingAttached is registered, the path string it is registered under is stored on it.
 */
package com.talnolio.xrebel.reqint.mappings.resteasy;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.mappings.resteasy.sdk.XrHttpMappingAttached;

public class RootNodeCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    // Looked up by exact descriptor, (String, ResourceInvoker) returning MethodExpression; if none
    // matches, getMethod throws NotFoundException out of process.
    CtMethod addExpression = clazz.getMethod("addExpression", "(Ljava/lang/String;Lorg/jboss/resteasy/core/ResourceInvoker;)Lorg/jboss/resteasy/core/registry/MethodExpression;");
    // Runs before the original body, so the path is stored before the invoker is added; invokers
    // without the interface pass through untouched.
    addExpression.insertBefore(
      "{" +
      "  if ($2 instanceof " + XrHttpMappingAttached.class.getName() + ") {" +
      "    ((" + XrHttpMappingAttached.class.getName() + ") $2).__xr__setPathMapping($1);" +
      "  }" +
      "}"
    );
  }
}
