/*
 * Rewrites establishRoute so an IOException while setting up a route is reported to the HttpCore 4
 * plugin and then rethrown. The original logic is kept in a copied method that the new body calls.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.httpcore4.HttpCore4CoreModule;
import com.talnolio.xrebel.util.NoConflict;

public class HttpCore4RouteProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc)
      throws CannotCompileException, NotFoundException {
    final String pluginCall = HttpCore4CoreModule.class.getName() + ".getHttpCore4Module(getClass().getClassLoader())";
    CtMethod method = cc.getDeclaredMethod("establishRoute");

    // The copy keeps the original body; setBody below then replaces only the original method.
    CtMethod copy = NoConflict.copyMethod(method);
    // $$ forwards every argument to the copy, and onError receives the fourth and fifth
    // parameters. Exceptions other than IOException pass through unreported.
    method.setBody("{"
        + "  try {"
        + "    " + copy.getName() + "($$);"
        + "  }"
        + "  catch(java.io.IOException e) {"
        + "    " + pluginCall + ".onError($4, $5, e);"
        + "    throw e;"
        + "  }"
        + "}");
  }
}
