/*
 * Rewrites java.lang.Throwable so that loading a stack trace is reported to ExceptionRegistry.
 * Inside every printStackTrace and getStackTrace overload, each call to getOurStackTrace or
 * getInternalStackTrace is replaced with the same call wrapped in registerException.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.expr.ExprEditor;
import com.talnolio.xhub.agent.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.exceptions.sdk.ExceptionRegistry;

/**
 * Injects code to detect the stacktrace loading events
 */
public class ThrowableStackTraceProcessor extends JavassistClassBytecodeProcessor {

  //instrument java.lang.Throwable to detect the stacktrace loading events that are performed:
  //- through the printStackTrace and getStackTrace calls,
  //- and through the getOurStackTrace and getInternalStackTrace calls made inside them.
  public void process(ClassPool classPool, ClassLoader loader, final CtClass ctClass) throws CannotCompileException {
    // Only methods declared on the class itself are scanned, and the name filter picks every
    // overload with a matching name.
    for (CtMethod ctMethod : ctClass.getDeclaredMethods()) {
      if (isStackTraceMethod(ctMethod)) {
        ctMethod.instrument(new ExprEditor() {
          @Override
          public void edit(MethodCall methodCall) throws CannotCompileException {
            if ((methodCall.getMethodName().equals("getOurStackTrace")) ||
            (methodCall.getMethodName().equals("getInternalStackTrace"))
            ) {
              // $proceed($$) runs the original call, and $0 is the throwable it was made on.
              // Whatever registerException returns becomes the call's result, so it must return
              // the stack trace type the caller expects. The outer instance is named because
              // inject is called from inside the anonymous editor.
              methodCall.replace("$_ = " + ThrowableStackTraceProcessor.this.inject(ExceptionRegistry.class) +
                                 ".registerException($0, $proceed($$));");
            }
          }
        });
      }
    }

  }

  private boolean isStackTraceMethod(CtMethod ctMethod) {
    for (String name : new String[] {"printStackTrace", "getStackTrace"}) {
      if (ctMethod.getName().equals(name)) {
        return true;
      }
    }
    return false;
  }
}
