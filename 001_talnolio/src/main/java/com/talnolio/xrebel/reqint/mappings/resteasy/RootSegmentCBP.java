/*
 * Hooks addPath of the processed class so that an invoker implementing XrHttpMappingAttached gets
 * the path string it is registered under stored on it.
 */
package com.talnolio.xrebel.reqint.mappings.resteasy;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.mappings.resteasy.sdk.XrHttpMappingAttached;

public class RootSegmentCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    // Looked up by exact descriptor, (String, ResourceInvoker) returning void; if none matches,
    // getMethod throws NotFoundException out of process.
    CtMethod addExpression = clazz.getMethod("addPath", "(Ljava/lang/String;Lorg/jboss/resteasy/core/ResourceInvoker;)V");
    // Runs before the original body on each registration; a later registration of the same invoker
    // overwrites the stored path.
    addExpression.insertBefore(
        "{" +
            "  if ($2 instanceof " + XrHttpMappingAttached.class.getName() + ") {" +
            "    ((" + XrHttpMappingAttached.class.getName() + ") $2).__xr__setPathMapping($1);" +
            "  }" +
            "}"
    );
  }
}
