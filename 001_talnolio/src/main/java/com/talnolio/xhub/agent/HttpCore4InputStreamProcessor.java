/*
 * Wraps the input stream created inside prepareInput with InputStreamWrapper, passing the message
 * in scope so the wrapper can relate stream reads to that message.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.javassist.expr.ExprEditor;
import com.talnolio.xhub.agent.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.http.InputStreamWrapper;

public class HttpCore4InputStreamProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc)
      throws CannotCompileException, NotFoundException {
    CtMethod method = cc.getDeclaredMethod("prepareInput");
    method.instrument(
        new ExprEditor() {

          @Override
          public void edit(MethodCall m) throws CannotCompileException {
            // $proceed($$) still creates the stream with the original arguments; only the returned
            // value is replaced by the wrapper.
            if (m.getMethodName().equals("createInputStream")) {
              m.replace(
                  "{  $_ = "
                      + InputStreamWrapper.class.getName()
                      + ".wrapHttpCore4($proceed($$), message);"
                      + "}");
            }
          }
        });
  }
}
