/*
 * Rewrites the receiveEvent method of the processed class. Each reflective Method.invoke call
 * inside it first passes the invoked Method, the target's class name and the target's class loader
 * to VaadinMappingDiscoveryModule.discoverMapping, and then makes the original call.
 */
package com.talnolio.xhub.agent.mappings.vaadin;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.javassist.expr.ExprEditor;
import com.talnolio.xhub.agent.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class ListenerMethodHook extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod m = ctClass.getDeclaredMethod("receiveEvent");
    m.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Only reflective Method.invoke calls are replaced: $0 is the Method and $1 the target.
        if ("java.lang.reflect.Method".equals(m.getClassName()) && "invoke".equals(m.getMethodName())) {
          // $proceed($$) repeats the original invoke with the same arguments and $_ takes its
          // result, so the return value and any thrown exception reach the caller as before.
          m.replace(
              "{" +
              "  " + VaadinMappingDiscoveryModule.class.getName() + ".discoverMapping(" +
              "    $1.getClass().getClassLoader(), $0, $1.getClass().getName()" +
              "  );" +
              "  $_ = $proceed($$);" +
              "}");
        }
      }
    });
  }
}
