/*
 * Wraps executeWithRetry so that a plugin is told before and after each execution and when it
 * fails with an IOException. The original body is first kept under a NoConflict name. The original
 * method is then rewritten to call that copy between the plugin hooks.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.CtNewMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.httpclient3.HttpClient3CoreModule;
import com.talnolio.xrebel.util.NoConflict;

/** Wraps the executeWithRetry method in a try/catch block in order to register occurred error. */
public class HttpClient3ExecuteRetryProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc)
      throws CannotCompileException, NotFoundException {
    final String pluginCall =
        HttpClient3CoreModule.class.getName() + ".getPlugin(getClass().getClassLoader())";

    CtMethod original = cc.getDeclaredMethod("executeWithRetry");
    // $0 is the instrumented object and $1 the method's first argument; the snippet reads the conn
    // field from $0. afterExecute is skipped when the copy throws. Only java.io.IOException
    // reaches executionError and is rethrown, so any other exception bypasses the plugin.
    String body =
        "{"
            + "    try { "
            + pluginCall
            + ".beforeExecute($1, $0.conn);"
            + "      $0.$underlying($1); "
            + pluginCall
            + ".afterExecute($1);"
            + "    }"
            + "    catch(java.io.IOException e) { "
            + pluginCall
            + ".executionError($1, e);"
            + "      throw e;"
            + "    }"
            + "  }";

    replaceWithRetryWrapper(cc, original, body);
  }

  private void replaceWithRetryWrapper(CtClass cc, CtMethod original, String substitute)
      throws CannotCompileException {
    // The copy must be added before setBody replaces the original. Otherwise the old logic would
    // be lost and the new body would call a method that does not exist.
    CtMethod underlying = CtNewMethod.copy(original, NoConflict.name(original.getName()), cc, null);
    cc.addMethod(underlying);

    // The backslash escapes the regex meaning of $, so the literal $underlying placeholder becomes
    // the copied method's name.
    substitute = substitute.replaceAll("\\$underlying", NoConflict.name(original.getName()));
    original.setBody(substitute);
  }
}
