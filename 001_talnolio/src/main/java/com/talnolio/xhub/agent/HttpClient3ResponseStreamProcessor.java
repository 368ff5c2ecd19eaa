/*
 * Replaces the response stream handed to setResponseStream with the plugin's wrapper, so later
 * reads of the response body go through it.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.httpclient3.HttpClient3CoreModule;

public class HttpClient3ResponseStreamProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc)
      throws CannotCompileException, NotFoundException {
    final String pluginCall =
        HttpClient3CoreModule.class.getName() + ".getPlugin(getClass().getClassLoader())";

    // Assigning $1 in insertBefore replaces the parameter before the original body runs, so the
    // body stores the wrapper; $0 tells wrapInputStream which method object owns the stream.
    cc.getDeclaredMethod("setResponseStream")
        .insertBefore("{ $1 = " + pluginCall + ".wrapInputStream($0, $1); }");
  }
}
