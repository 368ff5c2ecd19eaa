/*
 * Wraps the output stream prepared in sendRequestEntity, so bytes of a request entity pass through
 * OutputStreamWrapper. The request variable in that method and the HTTP Core class loader are
 * passed with the stream.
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
import com.talnolio.xrebel.sdk.io.http.OutputStreamWrapper;

public class HttpCore4OutputStreamProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc)
      throws CannotCompileException, NotFoundException {
    CtMethod method = cc.getDeclaredMethod("sendRequestEntity");
    method.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("prepareOutput")) {
          // HttpRequestExecutor.class is resolved inside the instrumented class, so the loader
          // passed is the one that holds HTTP Core there.
          m.replace("{  $_ = " + OutputStreamWrapper.class.getName() + ".wrapHttpCore4($proceed($$), request, org.apache.http.protocol.HttpRequestExecutor.class.getClassLoader());"
              + "}");
        }
      }
    });
  }
}
