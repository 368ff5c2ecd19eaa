/*
 * In getPostBody, replaces every cast to HttpInputStream with code that casts directly when the
 * value already is one. Otherwise it calls the value's public no-argument getWrappedStream() by
 * reflection and casts what that returns. Classes that don't declare getPostBody are left as they
 * are.
 */
package com.talnolio.xrebel.reqint.websphere;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.javassist.expr.Cast;
import com.talnolio.xhub.agent.bundled.javassist.expr.ExprEditor;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class RequestUtilsCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("RequestUtilsCBP");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass clazz)
      throws CannotCompileException, NotFoundException {

    try {
      CtMethod getPostBody = clazz.getDeclaredMethod("getPostBody");
      getPostBody.instrument(new ExprEditor() {
        @Override
        public void edit(final Cast cast) throws CannotCompileException {
          try {
            // Casts are matched by the target type's class name, and casts to any other type stay
            // untouched.
            if (cast.getType().getName().equals("com.ibm.ws.webcontainer.srt.http.HttpInputStream")) {
              // $1 is the value being cast and $_ receives the result of the replacement
              // expression.
              cast.replace(
                "if ($1 instanceof com.ibm.ws.webcontainer.srt.http.HttpInputStream) {" +
                "   $_ = (com.ibm.ws.webcontainer.srt.http.HttpInputStream) $1; " +
                "} else {" +
                "   $_ = (com.ibm.ws.webcontainer.srt.http.HttpInputStream) $1.getClass().getMethod(\"getWrappedStream\", new Class[0]).invoke($1, new Object[0]);" +
                "}");
            }
          } catch (NotFoundException e) {
            // If a cast's target type can't be resolved, it is logged and that cast keeps its
            // plain form, while the other casts in the method are still edited.
            log.error("Could not get type of cast", e);
          }
        }
      });
    } catch (NotFoundException e) {
      // getPostBody is not declared in this class
    }
  }
}
