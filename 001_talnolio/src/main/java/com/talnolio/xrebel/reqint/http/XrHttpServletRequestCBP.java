package com.talnolio.xrebel.reqint.http;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtField;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.CtNewMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.http.HttpServletRequestInterceptor;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.util.NoConflict;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

/**
 * Makes a container's servlet request class an XrHttpServletRequest: the servlet methods are
 * already there, this adds the interceptor slot and hands the body stream and reader to the
 * interceptor when one is set.
 */
public class XrHttpServletRequestCBP extends InterfaceAddingCBP {

  public XrHttpServletRequestCBP() {
    super(XrHttpServletRequest.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass cc) throws NotFoundException, CannotCompileException {
    String interceptor = NoConflict.name("interceptor");
    String type = HttpServletRequestInterceptor.class.getName();

    super.addInterface(pool, cc);
    cc.addField(CtField.make("private " + type + " " + interceptor + " = null;", cc));
    cc.addMethod(CtNewMethod.make(
        "public void setXRebelInterceptor(" + type + " interceptor) { " + interceptor + " = interceptor; }", cc));
    cc.addMethod(CtNewMethod.make(
        "public " + type + " getXRebelInterceptor() { return " + interceptor + "; }", cc));

    // the interceptor may hand out a copying stream or reader in place of the container's own
    intercept(cc, "getInputStream", "if (" + interceptor + " != null) { $_ = ($r) " + interceptor + ".getInputStream($_); }");
    intercept(cc, "getReader", "if (" + interceptor + " != null) { $_ = ($r) " + interceptor + ".getReader($_); }");
  }

  private static void intercept(CtClass cc, String name, String after) throws CannotCompileException {
    try {
      CtMethod method = cc.getDeclaredMethod(name, new CtClass[0]);
      method.insertAfter(after);
    } catch (NotFoundException e) {
      // the class inherits it; the declaring class is patched on its own
    }
  }
}
