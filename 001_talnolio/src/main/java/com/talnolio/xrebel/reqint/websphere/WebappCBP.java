/*
 * Instruments the webapp class's request handler so request events fire around it. The
 * before-request event is placed at the line of its isSecurityEnabled() call, not at method entry.
 * findSecurityCheckMethod picks the handler, which is copied under a relocated name with an extra
 * boolean[] parameter, and the event code is inserted at that line in the copy. The original body
 * is then replaced by a wrapper that calls the copy. The flag shared through that array makes the
 * wrapper fire requestFinally only after the before-request event has run. When no handler or call
 * line is found, the class's methods are left unchanged.
 */
package com.talnolio.xrebel.reqint.websphere;

import com.talnolio.xhub.agent.RootMethodInfoBuilder;
import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.CtNewMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.javassist.bytecode.CodeAttribute;
import com.talnolio.xhub.agent.bundled.javassist.expr.ExprEditor;
import com.talnolio.xhub.agent.bundled.javassist.expr.MethodCall;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.util.NoConflict;

public class WebappCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("XRebel");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass o) throws CannotCompileException, NotFoundException {
    cp.importPackage("com.talnolio.xrebel.sdk.request");
    cp.importPackage("com.talnolio.xrebel.sdk.servlet");

    addRequestWrapper(cp, o);

  }

  /**
   * ThreadContextHelper is imported from whichever package the pool resolves, as the inserted code
   * uses its unqualified name.
   */
  private void addRequestWrapper(ClassPool cp, CtClass o) throws CannotCompileException, NotFoundException {
    if (cp.getOrNull("com.ibm.ws.webcontainer.util.ThreadContextHelper") != null) {
      cp.importPackage("com.ibm.ws.webcontainer.util");
    } else {
      cp.importPackage("com.ibm.wsspi.webcontainer.util");
    }

    String origMethodName = "handleRequest";
    String origMethodRelocatedName = NoConflict.name(origMethodName);

    // the "__"-prefixed variant is preferred; the chosen method must call isSecurityEnabled()
    CtMethod origMethod = findSecurityCheckMethod(origMethodName, o);
    // null means no candidate calls isSecurityEnabled. That has already been logged as a warning,
    // so nothing is changed.
    if (origMethod == null) return;

    final CtMethod origMethodCopy = CtNewMethod.copy(
        origMethod,
        origMethodRelocatedName,
        o,
        null);

    // A one-element array lets the anonymous editor store a value. Each matching call overwrites
    // it, so it ends with the last such call's line, and it stays 0 when none is seen.
    final int[] securityCheckLine = new int[1];
    // The editor replaces nothing, so this pass only reads the copy's method calls.
    origMethodCopy.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m)
            throws CannotCompileException {
            if ("isSecurityEnabled".equals(m.getMethodName())) {
                securityCheckLine[0] = m.getLineNumber();
            }
        }
    });
    int insertLine = securityCheckLine[0];
    // Returning here comes before the copy is added to the class, so no partly built method
    // remains.
    if (insertLine == 0) {
      log.error("No isSecurityEnabled() invocation found in copied method " + o.getName() + "." + origMethodCopy.getName() + "()");
      return;
    }

    // the copy gets an extra boolean[] parameter that is set once fireBeforeRequest has run,
    // so the original method only fires requestFinally in pair with it
    origMethodCopy.addParameter(cp.get(boolean[].class.getName()));
    // The copy is added only after its parameter list is final, so the wrapper's call with the
    // extra argument resolves to it.
    o.addMethod(origMethodCopy);

    String oldCLName = "__oldCL";
    String clName = "__cl";
    String calledName = NoConflict.name("beforeCalled");

    origMethodCopy.addLocalVariable(calledName, cp.get(boolean[].class.getName()));
    // $n is the last parameter after the extra one was added: a handler with two parameters gives
    // $3, bound to the flag local.
    origMethodCopy.insertBefore(calledName + " = $" + origMethodCopy.getParameterTypes().length + ";");

    // insertAt puts this block before the security-check line. If fireRawRequest returns true, the
    // copy returns before the flag is set, so the wrapper skips requestFinally. describeLocation
    // reports the original handler's name, not the copy's.
    origMethodCopy.insertAt(
        insertLine,
        "{" +
        "  RequestIntegration __ri = RequestIntegrationFactory.getInstance();" +
        "  XrServletContext __sc = (XrServletContext) this;" +
        "  if (__ri.fireRawRequest(__sc, $1, $2)) return;" +
        "  ClassLoader " + oldCLName + " = Thread.currentThread().getContextClassLoader();" +
        "  ClassLoader " + clName + " = getClassLoader();" +
        "  if (" + clName + " == null) {" + oldCLName + " = null;" + "}" +
        "  try {" +
        "    if (" + clName + " != null) {" + "ThreadContextHelper.setClassLoader(" + clName + ");" + "}" +
        " " +
        "    __ri.fireBeforeRequest(__sc, $1, " + RootMethodInfoBuilder.describeLocation(o, o.getName() + '.' + origMethodName) + ");" +
        "  } finally {" +
        "    if (" + oldCLName + " != null) {" + "ThreadContextHelper.setClassLoader(" + oldCLName + ");" + "}" +
        "  }" +
        "  " + calledName + "[0] = true;" +
        "}");

    CodeAttribute codeAttribute = origMethodCopy.getMethodInfo().getCodeAttribute();
    // Removes the generic local-variable type table from the copy's code after the parameter and
    // local added above.
    codeAttribute.getAttributes().remove(codeAttribute.getAttribute("LocalVariableTypeTable"));

    // Each call gets a fresh flag. The finally block runs whether the copy returns or throws, but
    // fires requestFinally only if the before-request block set the flag. The class loader is
    // switched and restored the same way as in the inserted block.
    origMethod.setBody("{" +
        "  boolean[] " + calledName + " = new boolean[1];" +
        "  try {" +
        "    " + origMethodRelocatedName + "($$, " + calledName + ");" +
        "  } finally {" +
        "    RequestIntegration __ri = RequestIntegrationFactory.getInstance();" +
        "    XrServletContext __sc = (XrServletContext) this;" +
        "    ClassLoader " + oldCLName + " = Thread.currentThread().getContextClassLoader();" +
        "    ClassLoader " + clName + " = getClassLoader();" +
        "    if (" + clName + " == null) " + oldCLName + " = null;" +
        "    if (" + calledName + "[0]) {" +
        "      try {" +
        "        if (" + clName + " != null) {" + "ThreadContextHelper.setClassLoader(" + clName + ");" + "}" +
        "        __ri.fireRequestFinally(__sc);" +
        "      } finally {" +
        "        if (" + oldCLName + " != null) {" + "ThreadContextHelper.setClassLoader(" + oldCLName + ");" + "}" +
        "      }" +
        "    }" +
        "  }" +
        "}");
  }

  /**
   * Examines only the "__"-prefixed methods when any exist, and otherwise those with the plain
   * name. It returns the first one whose body calls isSecurityEnabled, and null with a warning if
   * none does. Each candidate gets its own flag, so a match in one can't carry over to the next.
   */
  private CtMethod findSecurityCheckMethod(final String origMethodName, CtClass o) throws NotFoundException, CannotCompileException {
    CtMethod reCalled[] = o.getDeclaredMethods("__" + origMethodName);
    if (reCalled.length == 0) {
      reCalled = o.getDeclaredMethods(origMethodName);
    }

    for (CtMethod m : reCalled) {
      final boolean usesSec[] = new boolean[1];

      m.instrument(
          new ExprEditor() {
            @Override public void edit(MethodCall m)
                throws CannotCompileException {
              if ("isSecurityEnabled".equals(m.getMethodName())) {
                usesSec[0] = true;
              }
            }
          });
      if (usesSec[0]) {
        return m;
      }
    }

    log.warn("No isSecurityEnabled() invocation found in any " + o.getName() + "." + origMethodName + "()");
    return null;
  }
}
