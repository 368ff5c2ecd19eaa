/*
 * Instruments a Jetty servlet handler so that request-integration events fire around each request
 * it serves. process reads the signature of the declared handle method. It wraps the method only
 * for the four-argument form that takes org.mortbay HttpRequest and HttpResponse, passes the
 * servlet form over silently, and logs any other form. wrapHandleMethod moves the original body
 * into a renamed copy and injects the raw and before events at the line of its getHolderEntry
 * call. It then rewrites handle to call the copy and to fire the finally event. A one-slot
 * boolean[] passed between the two records whether the before event ran.
 */
package com.talnolio.xrebel.reqint.jetty;

import com.talnolio.xhub.agent.RootMethodInfoBuilder;
import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.CtNewMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.javassist.expr.ExprEditor;
import com.talnolio.xhub.agent.bundled.javassist.expr.MethodCall;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.util.NoConflict;

public class JettyServletHandlerCBP extends JavassistClassBytecodeProcessor {

  private static final Logger logger = LoggerFactory.getLogger("XRebel");

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws NotFoundException, CannotCompileException {
    cp.importPackage("com.talnolio.xrebel.sdk.request");

    CtMethod handleMethod = clazz.getDeclaredMethod("handle");
    String signature = handleMethod.getSignature();
    if ("(Ljava/lang/String;Ljava/lang/String;Lorg/mortbay/http/HttpRequest;Lorg/mortbay/http/HttpResponse;)V".equals(signature)) {
      wrapHandleMethod(cp, clazz, handleMethod);
    } else if (!"(Ljava/lang/String;Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;I)V".equals(signature)) {
      logger.info(clazz.getName() + "." + handleMethod.getName() + "() has unexpected signature: " + signature);
    }
  }

  private void wrapHandleMethod(ClassPool cp, CtClass clazz, CtMethod handleMethod) throws CannotCompileException, NotFoundException {
    // The copy keeps the original body under this name, and the rewritten handle calls it by the
    // same name.
    String handleOriginal = NoConflict.name("handle");
    CtMethod copy = CtNewMethod.copy(handleMethod, handleOriginal, clazz, null);

    // find the line of the getHolderEntry() call
    final int[] lineNumbers = new int[1];
    // Nothing is replaced here; the editor only records the source line, and if getHolderEntry is
    // called several times the last call seen wins.
    copy.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getHolderEntry".equals(m.getMethodName())) {
          lineNumbers[0] = m.getLineNumber();
        }
      }
    });
    int lineNumber = lineNumbers[0];
    // Zero means no call was recorded, so the method returns before addMethod and setBody and
    // leaves the class unchanged.
    if (lineNumber == 0) {
      logger.info("No getHolderEntry() invocation found in " + clazz.getName() + "." + copy.getName() + "()");
      return;
    }

    // The flag array is appended as the last parameter, so its index equals the new parameter
    // count: four original parameters give $5.
    copy.addParameter(cp.get(boolean[].class.getName()));

    final String beforeCalled = NoConflict.name("beforeCalled");
    copy.addLocalVariable(beforeCalled, cp.get(boolean[].class.getName()));
    // The flag is copied into a local at method entry so the block inserted later at the
    // getHolderEntry line can reach it.
    copy.insertBefore(beforeCalled + " = $" + (copy.getParameterTypes().length) + ";");

    // A raw request returns here before the flag is set, so the wrapper skips fireRequestFinally.
    // The block refers to the locals request and response by name.
    copy.insertAt(lineNumber,
        "{" +
          "  RequestIntegration __ri = RequestIntegrationFactory.getInstance();" +
          "  XrServletContext __sc = (XrServletContext) getServletContext();" +
          "  boolean __raw = __ri.fireRawRequest(__sc, request, response);" +
          "  if (__raw)" +
          "    return;" +
          "  __ri.fireBeforeRequest(__sc, request, " + RootMethodInfoBuilder.describeMethod(clazz, copy) + ");" +
          "  " + beforeCalled + "[0] = true;" +
          "}");

    // The copy must be in the class before setBody compiles the new body, because that body calls
    // it.
    clazz.addMethod(copy);

    // The flag is allocated anew on each call. An exception or return before the injected line
    // leaves it false, so no finally event fires.
    handleMethod.setBody(
        "{" +
          "  boolean[] " + beforeCalled + " = new boolean[1];" +
          "  try {" +
          "    " + handleOriginal + "($$, " + beforeCalled + ");" +
          "  }" +
          "  finally {" +
          "    if (" + beforeCalled + "[0]) {" +
          "      XrServletContext __sc = (XrServletContext) getServletContext();" +
          "      RequestIntegrationFactory.getInstance().fireRequestFinally(__sc);" +
          "    }" +
          "  }" +
          "}"
      );
  }
}
