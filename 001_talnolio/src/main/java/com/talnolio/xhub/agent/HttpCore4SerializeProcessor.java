/*
 * Wraps the output stream returned by doSerialize inside serialize, so message serialization
 * passes through OutputStreamWrapper. The message in scope and the HTTP Core class loader are
 * passed along.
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

public class HttpCore4SerializeProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc)
      throws CannotCompileException, NotFoundException {
    CtMethod method = cc.getDeclaredMethod("serialize");
    method.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Only the doSerialize call inside serialize is rewritten; its arguments are forwarded
        // unchanged through $proceed($$).
        if (m.getMethodName().equals("doSerialize")) {
          m.replace("{  $_ = " + OutputStreamWrapper.class.getName() + ".wrapHttpCore4($proceed($$), message, org.apache.http.protocol.HttpRequestExecutor.class.getClassLoader());"
              + "}");
        }

      }
    });
  }
}
