package com.talnolio.xrebel.reqint.jetty;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.javassist.expr.ExprEditor;
import com.talnolio.xhub.agent.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

/**
 * Sets the Content-Length of the response directly before Jetty's sendContent call inside sendData.
 * If Content-Length has been already specified by the user this only confirms the already set value.
 */
public class JettySendDataMethodCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(final ClassPool cp, ClassLoader loader, CtClass clazz) throws NotFoundException, CannotCompileException {
    
    // Parameter types of the one sendData overload to patch. If any type or the method itself is
    // missing, NotFoundException is caught below and the class is left unchanged.
    String[] args = {"javax.servlet.http.HttpServletRequest", "javax.servlet.http.HttpServletResponse", "boolean", "org.eclipse.jetty.http.HttpContent", "java.util.Enumeration"};
    
    try {
      CtMethod method = clazz.getDeclaredMethod("sendData", cp.get(args));
    
      method.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("sendContent".equals(m.getMethodName())) {
            // The inserted code names the method's own `response` parameter and `content_length`
            // local, so it compiles only when those names are present in the class. $proceed($$)
            // then makes the original call.
            m.replace("{  response.setContentLengthLong(content_length);  $proceed($$);}");
          }
        }});
    } catch (NotFoundException e) {
      // simply ignore;
    }
  }
}
