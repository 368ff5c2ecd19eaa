/*
 * Rewrites handleRequest in the class it is given so that request events reach the
 * RequestIntegration around the original body. The original body is first copied into a new method
 * named by NoConflict.name, and handleRequest then becomes a wrapper that calls it. Around that
 * call the wrapper fires the raw-request, before-request and finally events, each with the
 * webapp's class loader set through ThreadContextHelper and the previous one restored afterwards.
 * If the relocated method already exists, the class is left unchanged, so processing it twice does
 * no harm.
 */
package com.talnolio.xrebel.reqint.websphere;

import com.talnolio.xhub.agent.RootMethodInfoBuilder;
import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.CtNewMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.util.NoConflict;

public class CacheServletWrapperCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass clazz)
      throws NotFoundException, CannotCompileException {

    // If the class declares no handleRequest, the NotFoundException leaves process before anything
    // is changed.
    final CtMethod origMethod = clazz.getDeclaredMethod("handleRequest");
    final String origMethodRelocatedName = NoConflict.name(origMethod.getName());
    try {
      clazz.getDeclaredMethod(origMethodRelocatedName);
      // there already is a relocated method for handleRequest, so the class is already instrumented
      return;
    } catch (NotFoundException e) {
      // good, we don't have a relocated method
    }

    cp.importPackage("com.talnolio.xrebel.sdk.request");
    cp.importPackage("com.talnolio.xrebel.sdk.servlet");
    // ThreadContextHelper is taken from whichever of the two packages the class pool can resolve,
    // so the unqualified name in the new body compiles.
    if (cp.getOrNull("com.ibm.ws.webcontainer.util.ThreadContextHelper") != null) {
      cp.importPackage("com.ibm.ws.webcontainer.util");
    } else {
      cp.importPackage("com.ibm.wsspi.webcontainer.util");
    }

    // The copy must be made before setBody, because it keeps the original body that the wrapper
    // calls under the relocated name.
    clazz.addMethod(CtNewMethod.copy(
        origMethod,
        origMethodRelocatedName,
        clazz,
        null));

    // $1 and $2 are the first two parameters and $$ all of them. When fireRawRequest returns true
    // the original body and both later events are skipped. When webapp.getClassLoader() is null,
    // oldCL is also nulled, so the loader is neither switched nor restored. fireRequestFinally
    // runs whether the relocated call returns or throws.
    origMethod.setBody("{" +
        "  RequestIntegration __ri = RequestIntegrationFactory.getInstance();" +
        "  XrServletContext __sc = (XrServletContext) webapp;" +
        "  if (__ri.fireRawRequest(__sc, $1, $2)) return;" +
        "  ClassLoader oldCL = Thread.currentThread().getContextClassLoader();" +
        "  ClassLoader cl = webapp.getClassLoader();" +
        "  if (cl == null) oldCL = null;" +
        "  try {" +
        "    if (cl != null) ThreadContextHelper.setClassLoader(cl);" +
        "    __ri.fireBeforeRequest(__sc, $1, " + RootMethodInfoBuilder.describeMethod(clazz, origMethod) + ");" +
        "  } finally {" +
        "    if (oldCL != null) ThreadContextHelper.setClassLoader(oldCL);" +
        "  }" +
        "  try {" +
        "    return " + origMethodRelocatedName + "($$);" +
        "  } finally {" +
        "    try {" +
        "      if (cl != null) ThreadContextHelper.setClassLoader(cl);" +
        "    __ri.fireRequestFinally(__sc);" +
        "    } finally {" +
        "      if (oldCL != null) ThreadContextHelper.setClassLoader(oldCL);" +
        "    }" +
        "  }" +
        "}");
  }

}
