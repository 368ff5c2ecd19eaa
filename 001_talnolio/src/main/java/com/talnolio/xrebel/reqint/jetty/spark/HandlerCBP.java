/*
 * Adds a per-instance PseudoServletContext to a handler class and rewrites its doHandle and handle
 * methods, each only if declared. Each rewritten method sends the request through
 * request-integration events and then calls a copy that holds the original body. A method that is
 * not declared is passed over, so a class with only one of the two still gets the other
 * instrumented.
 */
package com.talnolio.xrebel.reqint.jetty.spark;

import com.talnolio.xhub.agent.RootMethodInfoBuilder;
import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtField;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.sdk.http.PseudoServletContext;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.request.RequestIntegration;
import com.talnolio.xrebel.sdk.request.RequestIntegrationFactory;
import com.talnolio.xrebel.util.NoConflict;

public class HandlerCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(final ClassPool cp, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    String contextClass = PseudoServletContext.class.getName();
    CtField field = CtField.make(contextClass + " __xr__context = new " + contextClass + "(\"/\", \"/\");", clazz);
    // Both instrumented methods of an instance share this one context.
    clazz.addField(field);

    try {
        // Each lookup has its own try block, so a missing doHandle does not stop handle from being
        // instrumented.
        instrumentMethod(clazz.getDeclaredMethod("doHandle"));
    } catch (NotFoundException e) {
        // simply ignore;
    }
    try {
        instrumentMethod(clazz.getDeclaredMethod("handle"));
    } catch (NotFoundException e) {
        // simply ignore
    }
  }

  private void instrumentMethod(final CtMethod method) throws CannotCompileException {
    // The copy keeps the original body under a new name, and setBody then replaces the body of the
    // method itself. Both the nested-request path and the normal path call this copy.
    CtMethod copy = NoConflict.copyMethod(method);

    // The injected source names these classes in full because this processor imports no packages
    // into the ClassPool.
    String requestIntegrationClazz = RequestIntegration.class.getName();
    String requestIntegrationFactoryClazz = RequestIntegrationFactory.class.getName();
    // Assumes $2 has setHandled and that $3 and $4 are the request and response. A raw request
    // skips all events. fireRequestFinally runs even if fireBeforeRequest throws. A request the
    // patched Jetty Server already follows (a context is current) is only passed on, so it is
    // reported once.
    method.setBody(
        "{" +
          "  if (" + CurrentSinks.class.getName() + ".getPrimaryContext() != null) {" +
          "    " + copy.getName() + "($$);" +
          "    return;" +
          "  }" +
          "  " + requestIntegrationClazz + " __xr__ri = " + requestIntegrationFactoryClazz + ".getInstance();" +
          "  boolean __xr__raw = __xr__ri.fireRawRequest(__xr__context, $3, $4);" +
          "  if (__xr__raw) {" +
          "    $2.setHandled(true);" +
          "  } else {" +
          "    try {" +
          "      __xr__ri.fireBeforeRequest(__xr__context, $3, " + RootMethodInfoBuilder.describeMethod(method) + ");" +
          "      " + copy.getName() + "($$);" +
          "    } finally {" +
          "      __xr__ri.fireRequestFinally(__xr__context);" +
          "    }" +
          "  }" +
          "}");
  }
}
