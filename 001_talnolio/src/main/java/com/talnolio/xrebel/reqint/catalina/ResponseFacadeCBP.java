/*
 * Adds delegation methods to a response facade class as it loads. The class gains
 * InjectionManagerProvider and XrHttpServletResponse, and forwards getInjectionManager,
 * setXRebelInterceptor and getXRebelInterceptor to its wrapped response field, but only when that
 * object implements the matching interface. The generated bodies refer to a field named response,
 * so the processed class must declare one.
 */
package com.talnolio.xrebel.reqint.catalina;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtNewMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.http.HttpServletResponseInterceptor;
import com.talnolio.xrebel.sdk.http.InjectionManager;
import com.talnolio.xrebel.sdk.http.InjectionManagerProvider;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

public class ResponseFacadeCBP extends InterfaceAddingCBP {
  public ResponseFacadeCBP() {
    // The interface to add is named here, and the base class adds it; what the true flag does is
    // defined in InterfaceAddingCBP.
    super(InjectionManagerProvider.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass jClass) throws NotFoundException, CannotCompileException {
    // The imports must come before CtNewMethod.make so that the simple type names in the source
    // strings below compile.
    pool.importPackage(InjectionManager.class.getPackage().getName());
    pool.importPackage(HttpServletResponseInterceptor.class.getPackage().getName());
    pool.importPackage(XrHttpServletResponse.class.getPackage().getName());
    super.addInterface(pool, jClass);
    // Returns null when the wrapped response is not an InjectionManagerProvider, so callers must
    // allow for a missing manager.
    jClass.addMethod(
            CtNewMethod.make(
                    "public InjectionManager getInjectionManager() {" +
                    " if (response instanceof InjectionManagerProvider) {" +
                    "    return ((InjectionManagerProvider)response).getInjectionManager();" +
                    " }" +
                    " return null;" +
                    "}",
                    jClass
            )
    );
    // Both forwarding methods act only when the wrapped response implements XrHttpServletResponse;
    // otherwise the setter does nothing and the getter returns null.
    jClass.addInterface(pool.get(XrHttpServletResponse.class.getName()));
    jClass.addMethod(CtNewMethod.make(
            "public void setXRebelInterceptor(HttpServletResponseInterceptor interceptor) {" +
                    "  if (response instanceof XrHttpServletResponse) {" +
                    "    ((XrHttpServletResponse) response).setXRebelInterceptor(interceptor);" +
                    "  }" +
                    "}",
            jClass
    ));
    jClass.addMethod(CtNewMethod.make(
            "public HttpServletResponseInterceptor getXRebelInterceptor() {" +
                    "  if (response instanceof XrHttpServletResponse) {" +
                    "    return ((XrHttpServletResponse) response).getXRebelInterceptor();" +
                    "  }" +
                    "  return null;" +
                    "}",
            jClass
    ));
  }
}
