/*
 * Wraps HQL query execution methods (list, uniqueResult, scroll, iterate, executeUpdate) so each
 * call registers the query string and its parameters with ORMCollector. Before wrapping, process
 * adds a no-argument __xr__getQueryParams returning null to AbstractQueryImpl in the target's own
 * package, which gives the generated body a method to call. Each declared method with a matching
 * name is then rewritten to delegate to its copy.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.orm.sdk.ORMCollector;
import com.talnolio.xrebel.orm.sdk.XrORMQueryParams;
import com.talnolio.xrebel.util.NoConflict;

import java.util.Arrays;
import java.util.HashSet;

public class HibernateHqlQueryInstrumenter extends JavassistClassBytecodeProcessor {
  private static final HashSet<String> methodNames = new HashSet<String>(Arrays.asList("list", "uniqueResult", "scroll", "iterate", "executeUpdate"));

  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass cc) throws CannotCompileException, NotFoundException {
    // fallback __xr__getQueryParams on AbstractQueryImpl returning null
    CtClass abstractQueryImpl = pool.get(cc.getPackageName() + ".AbstractQueryImpl");
    try {
      // Any exception from compiling or adding the stub, such as when the class already declares
      // the method, is swallowed.
      abstractQueryImpl.addMethod(CtMethod.make("public " + XrORMQueryParams.class.getName() + " __xr__getQueryParams() { return null; }", abstractQueryImpl));
    } catch (Exception e) {
      // failures here are ignored
    }

    for (CtMethod method : cc.getDeclaredMethods()) {
      if (methodNames.contains(method.getName())) {
        instrumentMethod(cc, method);
      }
    }
  }

  private void instrumentMethod(CtClass cc, CtMethod method) throws NotFoundException, CannotCompileException {
    CtMethod copy = NoConflict.copyMethod(method);
    // The body returns the copy's result, and the query string comes from getQueryString on the
    // instance itself.
    method.setBody("{" +
        "  boolean outer = false;" +
        "  try {" +
        "    outer = " + inject(ORMCollector.class) + ".registerHQLQuery($0.getQueryString(), \"" + cc.getName() + "\", \"" + method.getName() + "\", __xr__getQueryParams());" +
        "    return " + copy.getName() + "($$);" +
        "  } finally {" +
        "    if (outer) { " + inject(ORMCollector.class) + ".doneCall(); }" +
        "  }" +
        "}");
  }
}
