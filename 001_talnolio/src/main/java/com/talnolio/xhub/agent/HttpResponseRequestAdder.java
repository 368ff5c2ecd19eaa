/*
 * Turns an HTTP response class into an XrIoHttpResponse by adding a private field with a final
 * setter and getter. HttpCore4ClientProcessor checks for this interface and calls the setter to
 * link each response to its request.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtField;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.http.XrIoHttpRequest;
import com.talnolio.xrebel.sdk.io.http.XrIoHttpResponse;

public class HttpResponseRequestAdder extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc)
      throws CannotCompileException, NotFoundException {
    // The interface is loaded from the same ClassPool and must be resolvable there, or pool.get
    // throws NotFoundException.
    CtClass responseWrapper = pool.get(XrIoHttpResponse.class.getName());
    cc.addInterface(responseWrapper);
    // Starts as null, so __xr__request returns null until __xr__setRequest has been called.
    CtField field = CtField.make("private " + XrIoHttpRequest.class.getName() + " __xr__request;", cc);
    cc.addField(field);

    CtMethod method = CtMethod.make("public final void __xr__setRequest(" + XrIoHttpRequest.class.getName() + " request) { __xr__request = request; }", cc);
    cc.addMethod(method);

    method = CtMethod.make("public final " + XrIoHttpRequest.class.getName() + " __xr__request() { return __xr__request; }", cc);
    cc.addMethod(method);
  }
}
