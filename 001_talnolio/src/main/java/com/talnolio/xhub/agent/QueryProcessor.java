/*
 * Wraps four query execution methods so each run is reported to ORMCollector with the query string
 * and, when available, its parameters. A method the class does not declare is skipped. The
 * original body runs through a copy, and doneCall ends the registration only for the outermost
 * call.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.orm.sdk.ORMCollector;
import com.talnolio.xrebel.orm.sdk.XrORMParamGetter;
import com.talnolio.xrebel.orm.sdk.XrORMQueryParams;
import com.talnolio.xrebel.util.NoConflict;

public class QueryProcessor extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    instrumentQuery(cc, "getResultList");
    instrumentQuery(cc, "getSingleResult");
    instrumentQuery(cc, "internalExecuteUpdate");
    instrumentQuery(cc, "executeUpdate");
  }

  private void instrumentQuery(CtClass cc, String methodName) throws NotFoundException, CannotCompileException {
    try {
      CtMethod cm = cc.getDeclaredMethod(methodName);

      CtMethod imethod = NoConflict.copyMethod(cm);

      // The generated code reads a query member of the instrumented object for both the string and
      // the parameters; a failed cast only leaves the parameters null. The body always returns the
      // copy's result, so the watched methods are expected to return a value.
      String text = "{" +
        "  boolean outer = false;" +
        "  try {" +
        // query params are only available when the query implements XrORMParamGetter
        "    " + XrORMQueryParams.class.getName() + " __xr__params = null;" +
        "    try {" +
        "      __xr__params = ((" + XrORMParamGetter.class.getName() + ")query).__xr__getQueryParams();" +
        "    } catch (ClassCastException ignore) {} " +

        "    outer = " + inject(ORMCollector.class) + "" +
        "        .registerJPAQuery(query.getQueryString(), \"" + cc.getName() + "\", \"" + methodName + "\", __xr__params);" +
        "    return " + imethod.getName() + "($$);" +
        "  } finally {" +
        "    if (outer) { " + inject(ORMCollector.class) + ".doneCall(); }" +
        "  }" +
        "}";

      cm.setBody(text);
    } catch (NotFoundException ignore) {
      return; // some methods may be missing, which is ok
    }
  }
}
