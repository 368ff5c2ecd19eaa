package com.talnolio.xhub.agent.mappings.resteasy;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtField;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.CtNewMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.mappings.rpi.XrHttpMappingAttached;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

/**
 * Adds a path-mapping field with accessors to RESTEasy's resource method invoker class (3.x). It reports a mapping whenever
 * invokeOnTarget runs.
 */
public class ResourceMethodInvokerHook extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    // Stays null until RootNodeHook or RootSegmentHook store the path registered for this invoker.
    clazz.addField(CtField.make("private String __xr__pathMapping;", clazz));
    clazz.addMethod(CtNewMethod.make(
        "public final String __xr__getPathMapping() {" +
            "  return __xr__pathMapping;" +
            "}",
        clazz)
    );
    clazz.addMethod(CtNewMethod.make(
        "public final void __xr__setPathMapping(String value) {" +
            "  __xr__pathMapping = value;" +
            "}",
        clazz)
    );
    clazz.addMethod(CtNewMethod.make(
        "public final java.util.Set __xr__getHttpMethods() {" +
            "  return getHttpMethods();" +
            "}",
        clazz)
    );
    clazz.addInterface(pool.get(XrHttpMappingAttached.class.getName()));
    CtMethod invoke = clazz.getDeclaredMethod("invokeOnTarget");
    // Invokers that never had a path registered are skipped.
    invoke.insertBefore(
      "{" +
        "  if (__xr__pathMapping != null) {" +
        "    " + RESTEasyMappingDiscoveryModule.class.getName() + ".discoverMapping($0.getClass().getClassLoader(), $0, null);" +
        "  }" +
        "}"
    );
  }
}
