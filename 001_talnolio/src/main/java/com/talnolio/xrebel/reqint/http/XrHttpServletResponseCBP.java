/*
 * Extends the interface-adding processor to weave an interceptor field with its setter and getter
 * into a response class. It then splices guarded calls into the response methods that class
 * declares itself. Code inserted before a method can rewrite or veto its arguments, and code
 * inserted after can replace its return value. Each splice is wrapped in a null check of the added
 * field, so a response with no interceptor set runs its original code. A method the class does not
 * declare with the exact parameter types is skipped without error.
 */
package com.talnolio.xrebel.reqint.http;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtField;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.CtNewMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.http.HttpServletResponseInterceptor;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.util.NoConflict;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

/**
 * Makes a container's servlet response class an XrHttpServletResponse: adds the interceptor slot
 * and, while an interceptor is set, reports status, headers, content type and length to it and
 * lets it replace the output stream and writer.
 */
public class XrHttpServletResponseCBP extends InterfaceAddingCBP {

  public XrHttpServletResponseCBP() {
    super(XrHttpServletResponse.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass cc) throws NotFoundException, CannotCompileException {
    // The generated field name is computed once and pasted into every snippet below, which refers
    // to the field only by this text.
    String i = NoConflict.name("interceptor");
    String type = HttpServletResponseInterceptor.class.getName();

    super.addInterface(pool, cc);
    cc.addField(CtField.make("private " + type + " " + i + " = null;", cc));
    cc.addMethod(CtNewMethod.make(
        "public void setXRebelInterceptor(" + type + " interceptor) { " + i + " = interceptor; }", cc));
    cc.addMethod(CtNewMethod.make(
        "public " + type + " getXRebelInterceptor() { return " + i + "; }", cc));

    // ifSet opens a block that each snippet closes with its own trailing "}", so a snippet string
    // compiles only with that suffix.
    String ifSet = "if (" + i + " != null) { ";

    // The one-argument status and error overloads report a null message, so the interceptor always
    // receives a (status, message) pair.
    before(pool, cc, "setStatus", new String[] {"int"}, ifSet + i + ".setStatus($1, null); }");
    before(pool, cc, "setStatus", new String[] {"int", "java.lang.String"}, ifSet + i + ".setStatus($1, $2); }");
    before(pool, cc, "sendError", new String[] {"int"}, ifSet + i + ".setStatus($1, null); }");
    before(pool, cc, "sendError", new String[] {"int", "java.lang.String"}, ifSet + i + ".setStatus($1, $2); }");

    // a null value from the interceptor drops the header
    String header = ifSet + "$2 = " + i + ".interceptHeader($1, $2); if ($2 == null) return; }";
    // In the inserted code $1 and $2 are the method's own parameters and can be reassigned before
    // the body runs, and return leaves the original method, e.g. a null for "X-Foo" means the
    // header is never set.
    before(pool, cc, "setHeader", new String[] {"java.lang.String", "java.lang.String"}, header);
    before(pool, cc, "addHeader", new String[] {"java.lang.String", "java.lang.String"}, header);

    // a null length from the interceptor leaves the length unset
    before(pool, cc, "setContentLength", new String[] {"int"}, ifSet +
        "Long __xr__length = " + i + ".setContentLength((long) $1); " +
        "if (__xr__length == null) return; $1 = (int) __xr__length.longValue(); }");
    // The long overload passes the value straight to the interceptor and back with no cast;
    // __xr__length is local to the inserted block.
    before(pool, cc, "setContentLengthLong", new String[] {"long"}, ifSet +
        "Long __xr__length = " + i + ".setContentLength($1); " +
        "if (__xr__length == null) return; $1 = __xr__length.longValue(); }");

    // Code inserted after a method runs only on a normal return, so the interceptor learns the
    // content type only once the container accepted it.
    after(pool, cc, "setContentType", new String[] {"java.lang.String"}, ifSet + i + ".onSetContentType($1); }");
    // $_ holds the original return value, and ($r) casts the interceptor's Object result back to
    // the method's return type.
    after(pool, cc, "getOutputStream", new String[0], ifSet + "$_ = ($r) " + i + ".getOutputStream($_); }");
    after(pool, cc, "getWriter", new String[0], ifSet + "$_ = ($r) " + i + ".getWriter($_); }");
  }

  /**
   * pool.get resolves the parameter type names, so only a method with exactly these parameters
   * matches.
   */
  private static CtMethod find(ClassPool pool, CtClass cc, String name, String[] params) {
    try {
      return cc.getDeclaredMethod(name, pool.get(params));
    } catch (NotFoundException e) {
      // the class inherits it or the container version lacks it
      return null;
    }
  }

  private static void before(ClassPool pool, CtClass cc, String name, String[] params, String code) throws CannotCompileException {
    CtMethod method = find(pool, cc, name, params);
    if (method != null) {
      method.insertBefore(code);
    }
  }

  private static void after(ClassPool pool, CtClass cc, String name, String[] params, String code) throws CannotCompileException {
    CtMethod method = find(pool, cc, name, params);
    if (method != null) {
      method.insertAfter(code);
    }
  }
}
