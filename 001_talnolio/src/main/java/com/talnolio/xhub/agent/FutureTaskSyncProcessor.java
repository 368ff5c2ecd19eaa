/*
 * Adds a prologue to innerSetException(Throwable), the method registered for FutureTask$Sync, that
 * calls getStackTrace() on the argument before the original body runs.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class FutureTaskSyncProcessor extends JavassistClassBytecodeProcessor {

    @Override
    public void process(final ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
      // If the method is absent, NotFoundException is swallowed and the class loads unchanged.
      try {
        // In the inserted source $1 is this Throwable parameter, and the returned array is
        // discarded.
        CtMethod m = cc.getDeclaredMethod("innerSetException", new CtClass[] {pool.get("java.lang.Throwable")});
        // call getStackTrace() on the throwable before it is stored
        m.insertBefore("{" +
            "  $1.getStackTrace();" +
            "}");
      } catch (NotFoundException ignore) {
      }
    }

}
