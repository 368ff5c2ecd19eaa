/*
 * Uses Javassist to insert a call to AsyncSinks.createJoinPoint, passing the instance, at the
 * start of join methods in the class given to process. JvmInfo.isIbmOrOpenJ9 decides which
 * overloads are targeted: join() and join(long, int) when it is set, otherwise join(long).
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.JvmInfo;
import com.talnolio.xrebel.async.sdk.AsyncSinks;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class JoinPointInstrumenter extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException {
    if (JvmInfo.isIbmOrOpenJ9) {
      insertJoinPoint(cc);
      insertJoinPoint(cc, CtClass.longType, CtClass.intType);
    } else {
      insertJoinPoint(cc, CtClass.longType);
    }
  }

  private void insertJoinPoint(CtClass cc, CtClass... paramTypes) throws CannotCompileException {
    try {
      // getDeclaredMethod looks only at methods declared by this class with exactly these
      // parameter types. A missing overload lands in the empty catch and is simply not changed.
      CtMethod m = cc.getDeclaredMethod("join", paramTypes);
      // $0 is Javassist's name for this, so the join point receives the instance join was called
      // on.
      m.insertBefore("{" + AsyncSinks.class.getName() + ".createJoinPoint($0);}");
    } catch (NotFoundException e) {
      // No such method, nothing to instrument
    }
  }
}
