/*
 * After checkAndWrap returns, wraps its result ($_) in an OutputStreamWrapper and returns the
 * wrapper in its place. When the second argument is an XrHttpServletResponse, the wrapper also
 * gets the injection manager of that response's interceptor. insertAfter is used without the
 * asFinally option, so the code runs only on a normal return, not when checkAndWrap throws.
 */
package com.talnolio.xrebel.reqint.jetty.spark;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.sdk.http.OutputStreamWrapper;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;

public class GzipUtilsCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(final ClassPool cp, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    String streamClass = OutputStreamWrapper.class.getName();
    String responseClass = XrHttpServletResponse.class.getName();
    CtMethod method = clazz.getDeclaredMethod("checkAndWrap");
    method.insertAfter(
        "{" +
          "  " + streamClass + " __xr__wrapper = new " + streamClass + "($_);" +
          "  if ($2 instanceof " + responseClass + ") {" +
          "    __xr__wrapper.__xr__setInjectionManager(((" + responseClass + ") $2).getXRebelInterceptor().getInjectionManager());" +
          "  }" +
          "  $_ = __xr__wrapper;" +
          "}");
  }
}
