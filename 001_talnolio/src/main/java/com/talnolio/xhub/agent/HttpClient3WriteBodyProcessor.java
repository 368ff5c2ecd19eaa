/*
 * Wraps the output stream that writeRequestBody writes the request body into, so the plugin sees
 * the bytes being sent. Only calls to getRequestOutputStream inside writeRequestBody are
 * redirected; other callers get the plain stream.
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
import com.talnolio.xrebel.sdk.io.httpclient3.HttpClient3CoreModule;

/** Wraps the request output stream obtained in the writeRequestBody method. */
public class HttpClient3WriteBodyProcessor extends JavassistClassBytecodeProcessor {

  /**
   * Held as source text and compiled into the target class, so getClass() in it is resolved there,
   * not against this processor.
   */
  final String pluginCall =
      HttpClient3CoreModule.class.getName() + ".getPlugin(getClass().getClassLoader())";

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc)
      throws CannotCompileException, NotFoundException {
    CtMethod method = cc.getDeclaredMethod("writeRequestBody");
    method.instrument(
        new ExprEditor() {
          @Override
          public void edit(MethodCall methodCall) throws CannotCompileException {
            if (methodCall.getMethodName().equals("getRequestOutputStream")) {
              // $proceed($$) makes the original call with the same arguments, and its stream is
              // passed with this to wrapOutputStream. The wrapper becomes the value ($_) that the
              // method body sees.
              methodCall.replace(
                  "{ $_ = "
                      + pluginCall
                      + ".wrapOutputStream(this, $proceed($$)); }");
            }
          }
        });
  }
}
