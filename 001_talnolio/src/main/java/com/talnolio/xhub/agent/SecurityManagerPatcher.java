/*
 * Javassist processor that prepends, to each declared checkPermission method of the processed
 * class, a call to SecurityManagerMonitor.isActive and returns early when that call is true,
 * skipping the method's own check. The editing runs inside Privileged.runChecked, which passes
 * CannotCompileException from insertBefore back to the caller.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.util.SecurityManagerMonitor;

/**
 * See {@link SecurityManagerMonitor}
 *
 */
public class SecurityManagerPatcher extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, final ClassLoader loader, final CtClass ctClass) throws CannotCompileException {
    Privileged.runChecked(new ThrowingRunnable<CannotCompileException>() {
      @Override
      public void runThrowing() throws CannotCompileException {
        for (CtMethod m : ctClass.getDeclaredMethods()) {
          if ("checkPermission".equals(m.getName())) {
            // Javassist's '#' form calls the static isActive on the named class; the inserted code
            // runs before the original body.
            m.insertBefore("if (" + SecurityManagerMonitor.class.getName() + "#isActive()) {  return;}");
          }
        }
      }
    });
  }
}
