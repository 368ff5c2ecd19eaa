/*
 * Reports request start and end around the host valve's own request-init and request-destroy
 * events. The class is left unchanged when Context declares neither of the two init-event method
 * names. Otherwise a private helper is added that clears the shared integration-fired flag and
 * fires the finally event. invoke and event are wrapped with a raw-request check, and the init and
 * destroy calls in the matching methods are rewritten. postInvoke removes the raw marker that the
 * wrapper sets, and the context valve reads the raw-fired flag that is set here.
 */
package com.talnolio.xrebel.reqint.catalina;

import com.talnolio.xhub.agent.RootMethodInfoBuilder;
import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.CtNewMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.javassist.expr.ExprEditor;
import com.talnolio.xhub.agent.bundled.javassist.expr.FieldAccess;
import com.talnolio.xhub.agent.bundled.javassist.expr.MethodCall;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.util.NoConflict;

/**
 * Integrates with /org/apache/catalina/core/StandardHostValve.java
 */
public class StandardHostValveCBP extends JavassistClassBytecodeProcessor {
  
  /**
   * This is the conflict-free name of the generated finally helper. The wrapper body and the
   * edited destroy calls both call the helper through it.
   */
  public static final String _fireRequestFinally = NoConflict.name("fireRequestFinally");

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    pool.importPackage("com.talnolio.xrebel.sdk.request");
    pool.importPackage("com.talnolio.xrebel.sdk.servlet");

    // The inner catch tries the second name. Only when both names are missing does the outer catch
    // log a message and return before anything is added.
    try {
      CtClass ctx = pool.get("org.apache.catalina.Context");
      try {
        ctx.getDeclaredMethod("fireRequestInitEvent");
      } catch (NotFoundException e1) {
        ctx.getDeclaredMethod("fireRequestInitializedEvent");
      }
    } catch (NotFoundException e) {
      LoggerFactory.getLogger("Catalina").info("StandardHostValve not instrumented");
      return;
    }

    // The helper clears the flag before it fires, so the wrapper's finally, the destroy calls and
    // the ACCESS_SESSION access, which can all reach it for one request, fire the finally event at
    // most once.
    String finallyBody = "private void " + _fireRequestFinally + "(" + 
            XrServletContext.class.getSimpleName() + "  sc) { " +
                "if (" + RequestIntegrationHelper.class.getName() + ".isIntegrationFired()) { " +
                    "" + RequestIntegrationHelper.class.getName() + ".setIntegrationFired(false); " +
                    "RequestIntegrationFactory.getInstance().fireRequestFinally(sc); " +
                "} " +
            "}";

    // The helper must exist before the loop, because the wrapper and the expression edits compile
    // calls to it.
    cc.addMethod(CtNewMethod.make(finallyBody, cc));

    // The array is fixed when it is taken, so copies added by wrapRawRequestMethod inside the loop
    // are not visited.
    CtMethod[] methods = cc.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      String name = methods[i].getName();
      
      // instrumentRequestInit runs first, so its edits land in the original body, which
      // wrapRawRequestMethod then moves into the renamed copy.
      if (name.equals("invoke") || name.equals("event")) {
        instrumentRequestInit(pool, cc, methods[i]);
        wrapRawRequestMethod(cc, methods[i]);
      }
      
      if (name.equals("__invoke")) {
        instrumentRequestInit(pool, cc, methods[i]);
      }

      if (name.equals("postInvoke") || name.equals("preInvoke")) {
        instrumentRequestInit(pool, cc, methods[i]);
      }
      
      // The wrapper tags a request with __xr__Raw when it answers it raw. postInvoke removes the
      // tag and returns at once. Because insertBefore adds code at the front, this check runs
      // ahead of the servlet-context setup inserted just above.
      if (name.equals("postInvoke")) {
        String req2 = NoConflict.name("req2");
        String body = "javax.servlet.ServletRequest " + req2 + " = $1.getRequest();" +
                "if (" + req2 + " != null && " + req2 + ".getAttribute(\"__xr__Raw\") != null) { " +
                "  " + req2 + ".removeAttribute(\"__xr__Raw\"); " +
                "  return; " +
                "}";
        methods[i].insertBefore(body);
      }

      // Only the overload with the exact descriptor Request, Response, Throwable returning void is
      // matched.
      if (name.equals("throwable") && methods[i].getSignature().equals("(Lorg/apache/catalina/connector/Request;Lorg/apache/catalina/connector/Response;Ljava/lang/Throwable;)V")) {
        // touch the throwable's stack trace before the original code runs
        String body = "{  $3.getStackTrace();}";
        methods[i].insertBefore(body);
      }
    }
  }
  
  /**
   * Uses the same copy-and-replace scheme as the context valve. When the context or its servlet
   * context is null, the copy runs with no integration at all.
   */
  private void wrapRawRequestMethod(CtClass cc, CtMethod m) throws CannotCompileException, NotFoundException {
    String originalName = NoConflict.name(m.getName());
    String defaultFlagReturn = "";
    if (CtClass.intType.equals(m.getReturnType())) defaultFlagReturn = "2";
    // When fireRawRequest returns true, the request is tagged for postInvoke and the method
    // returns without running the copy, with a bare return or 2 for int. Otherwise the raw-fired
    // flag is set while the copy runs, so the context valve skips its own raw check. The finally
    // block clears the flag and calls the helper.
    String body = "RequestIntegration __ri = RequestIntegrationFactory.getInstance(); " +
            "org.apache.catalina.Context context = (org.apache.catalina.Context)$1.getContext(); " + 
            "if (context == null) {" + 
            "  return " + originalName + "($$); " +
            "} " +
            "XrServletContext __sc = (XrServletContext) context.getServletContext(); " +
            "if (__sc == null) { " +
            "  return " + originalName + "($$);" +
            "} " +
            "if (__ri.fireRawRequest(__sc, $1, $2)) {" +
            "  $1.getRequest().setAttribute(\"__xr__Raw\", Boolean.TRUE); " +
            "  return " + defaultFlagReturn + "; }" +
            "try { " +
                "" + RequestIntegrationHelper.class.getName() + ".setRawFired(true); " +
                "return " + originalName + "($$); " +
            "} finally { " +
                "" + RequestIntegrationHelper.class.getName() + ".setRawFired(false);" +
                 _fireRequestFinally + "(__sc); " +
            "}";
    CtMethod method = CtNewMethod.copy(m, originalName, cc, null);
    cc.addMethod(method);
    m.setBody("{ " + body + "}");
  }
  
  /**
   * Gives the method a local that holds the servlet context of $1's Context. An init-event call is
   * then preceded by a one-time before-request event, and each destroy-event call or
   * ACCESS_SESSION access is followed by the finally helper.
   */
  private void instrumentRequestInit(ClassPool pool, final CtClass cc, final CtMethod m) throws CannotCompileException, NotFoundException {
    final String scName = NoConflict.name("sc");
    m.addLocalVariable(scName, pool.get(XrServletContext.class.getName()));

    // The local is set to null first so it always has a value; when getContext returns null, the
    // edits pass null on as the context.
    String body = scName + " = null;" +
            "org.apache.catalina.Context __xr__context = (org.apache.catalina.Context)$1.getContext();" +
            "if (__xr__context != null)  " + scName + " = (" + XrServletContext.class.getSimpleName() + ") __xr__context.getServletContext();";
    m.insertBefore(body);

    m.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall call) throws CannotCompileException {
        // The integration flag makes the before-request event fire only while the flag is unset.
        // $_ = $proceed($$) keeps the original call and its result.
        if ("fireRequestInitEvent".equals(call.getMethodName()) || "fireRequestInitializedEvent".equals(call.getMethodName())) {
          String body = "{ if (!" + RequestIntegrationHelper.class.getName() + ".isIntegrationFired()) { " +
                  "" + RequestIntegrationHelper.class.getName() + ".setIntegrationFired(true); " +
                  "RequestIntegrationFactory.getInstance().fireBeforeRequest(" + scName + ", $1, " + RootMethodInfoBuilder.describeMethod(cc, m) + "); " +
                  "} $_ = $proceed($$); }";
          call.replace(body);
        } else if ("fireRequestDestroyEvent".equals(call.getMethodName()) || "fireRequestDestroyedEvent".equals(call.getMethodName())) {
          String body = "{ $_ = $proceed($$); " + _fireRequestFinally + "(" + scName + "); }";
          call.replace(body);
        }
      }

      @Override
      public void edit(FieldAccess fa) throws CannotCompileException {
        // Any access to a field named ACCESS_SESSION is followed by the finally helper, and the
        // helper's flag check stops a second firing.
        if ("ACCESS_SESSION".equals(fa.getFieldName())) {
          String body = "{ $_ = $proceed($$); " + _fireRequestFinally + "(" + scName + "); }";
          fa.replace(body);
        }
      }
    });
  }
  
}
