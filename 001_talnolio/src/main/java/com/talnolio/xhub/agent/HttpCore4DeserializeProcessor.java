/*
 * Wraps the stream that doDeserialize sets as message content, so reads of the entity go through
 * InputStreamWrapper. The message variable in doDeserialize's scope is handed over with the
 * stream.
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

public class HttpCore4DeserializeProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc)
      throws CannotCompileException, NotFoundException {
    CtMethod method = cc.getDeclaredMethod("doDeserialize");
    method.instrument(
        new ExprEditor() {
          @Override
          public void edit(MethodCall methodCall) throws CannotCompileException {
            // The rewritten call passes only the wrapped form of its first argument, so it relies
            // on setContent taking exactly one parameter.
            if (methodCall.getMethodName().equals("setContent")) {
              methodCall.replace(
                  "{  $_ = $proceed("
                      + InputStreamWrapper.class.getName()
                      + ".wrapHttpCore4($1, message));"
                      + "}");
            }
          }
        });
  }
}
