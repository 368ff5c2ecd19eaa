/*
 * Rewrites CXF's AbstractInvoker at load time: inside performInvocation, each Method.invoke call
 * becomes a block that first reports the call to CXFMappingDiscoveryModule.discoverMapping and
 * then performs the original invoke.
 */
package com.talnolio.xhub.agent.mappings.cxf;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.javassist.expr.ExprEditor;
import com.talnolio.xhub.agent.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

/**
 * Instruments CXF's AbstractInvoker so each reflective service call also records which Java method
 * handles it.
 */
public class AbstractInvokerHook extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    // getDeclaredMethod finds only a method the class declares itself; if it is absent,
    // NotFoundException leaves process.
    clazz.getDeclaredMethod("performInvocation").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Only calls to Method.invoke are rewritten: $0 is the Method and $1 its target object.
        if ("java.lang.reflect.Method".equals(m.getClassName()) && "invoke".equals(m.getMethodName())) {
          // Passes the target's class loader, the Method and the target's class name; the report
          // runs before the call, so it happens even when the service method throws, and $_ =
          // $proceed($$) keeps the original result.
          m.replace(
              "{" +
              "  " + CXFMappingDiscoveryModule.class.getName() + ".discoverMapping(" +
              "    $1.getClass().getClassLoader()" +
              "  , $0" +
              "  , $1.getClass().getName()" +
              "  );" +
              "  $_ = $proceed($$);" +
              "}");
        }
      }
    });
  }
}
