/*
 * Wraps the context valve's invoke method, and its event method when one exists, so each request
 * is reported to the request integration. The original body moves to a renamed copy. The new body
 * runs a raw-request check, fires a before-request event, calls the copy and fires the finally
 * event. A call that arrives after the integration has already fired goes straight to the copy.
 */
package com.talnolio.xrebel.reqint.catalina;

import com.talnolio.xhub.agent.RootMethodInfoBuilder;
import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.CtNewMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.util.NoConflict;

/**
 * Integrates with /org/apache/catalina/core/StandardContextValve.java
 */
public class StandardContextValveCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    pool.importPackage("com.talnolio.xrebel.sdk.request");
    pool.importPackage("com.talnolio.xrebel.sdk.servlet");

    CtMethod invoke = cc.getDeclaredMethod("invoke");
    wrapWithIntegration(cc, invoke);

    // A missing event method is tolerated, but a missing invoke method propagates
    // NotFoundException out of process.
    try {
      CtMethod event = cc.getDeclaredMethod("event");
      wrapWithIntegration(cc, event);
    } catch (NotFoundException e) {
      // no event method to wrap
    }
  }

  private void wrapWithIntegration(CtClass cc, CtMethod m) throws CannotCompileException, NotFoundException {
    // The copy keeps the original bytecode under a name from NoConflict, and the new body reaches
    // it by that name, with $$ forwarding every argument.
    String originalName = NoConflict.name(m.getName());
    String defaultFlagReturn = "";
    // A void method leaves with a bare return; a method returning int returns 2 when
    // fireRawRequest returns true.
    if (CtClass.intType.equals(m.getReturnType())) defaultFlagReturn = "2";
    CtMethod method = CtNewMethod.copy(m, originalName, cc, null);
    cc.addMethod(method);
    // The raw check is skipped when the host valve has already set the raw-fired flag. An
    // ApplicationContext is swapped for its facade before it is passed on. fireRequestFinally sits
    // in finally, so it also runs when the copy throws.
    String body = 
            "if (" + RequestIntegrationHelper.class.getName() + ".isIntegrationFired()) { " +
                "return " + originalName + "($$); " +
            "} " +
            "RequestIntegration __ri = RequestIntegrationFactory.getInstance(); " +
            "org.apache.catalina.Context context = (org.apache.catalina.Context)$1.getContext(); " + 
            "XrServletContext __sc = context.getServletContext(); " +
            "if (__sc instanceof org.apache.catalina.core.ApplicationContext) {" +
            "   __sc = ((org.apache.catalina.core.ApplicationContext) __sc).getFacade(); " +
            "} " +
            " if (!" + RequestIntegrationHelper.class.getName() + ".isRawFired() && __ri.fireRawRequest(__sc, $1, $2)) { " +
            "return " + defaultFlagReturn + "; } " +
            "__ri.fireBeforeRequest(__sc, $1, " + RootMethodInfoBuilder.describeMethod(cc, m) + "); " +
            "try { " +
            "return " + originalName + "($$); }" +
            " finally { " +
            "__ri.fireRequestFinally(__sc); }";
    // setBody discards the original code, which is why the copy has to be added first.
    m.setBody("{ " + body + "}");
  }

}
