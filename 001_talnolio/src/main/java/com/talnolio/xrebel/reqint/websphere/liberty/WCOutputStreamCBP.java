/*
 * Rewrites an output stream class at load time so that the bytes its print and write methods send
 * can be swapped by an injection manager before they reach the original write call. process first
 * adds a private manager field. Only if that succeeds does it add the RebelOutputStream interface
 * and call instrumentOutputMethods, which adds the setter and rewrites the inner write calls. The
 * field starts null, so instrumented methods behave as before until a manager is stored through
 * the setter.
 */
package com.talnolio.xrebel.reqint.websphere.liberty;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtField;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.javassist.bytecode.DuplicateMemberException;
import com.talnolio.xhub.agent.bundled.javassist.expr.ExprEditor;
import com.talnolio.xhub.agent.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.sdk.http.RebelOutputStream;

/**
 * Adds an injection manager field and setter to the output stream class, makes it implement
 * RebelOutputStream and routes write calls inside its print and write methods through the injection manager.
 */
public final class WCOutputStreamCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    // These imports let the source strings compiled below name InjectionManager without its
    // package.
    pool.importPackage("com.talnolio.xrebel.sdk.http");
    pool.importPackage("java.lang.reflect");

    CtField wrInjectionMgr;
    // A DuplicateMemberException means the class already has the field. Returning here keeps the
    // interface and setter from being added again and the write calls from being wrapped a second
    // time.
    try {
      wrInjectionMgr = CtField.make("private InjectionManager __xr__injectionManager = null;", cc);
      cc.addField(wrInjectionMgr);
    } catch (DuplicateMemberException e) {
      // field already added
      return;
    }
    
    CtClass rebelOutputStreamInterface = pool.get(RebelOutputStream.class.getName());
    cc.addInterface(rebelOutputStreamInterface); // add interface "RebelOutputStream" to this class

    instrumentOutputMethods(cc);
  }

  private void instrumentOutputMethods(CtClass cc) throws CannotCompileException, NotFoundException {
    CtMethod getInjectionMgrMethod;
    
    // This setter is the only generated code that assigns the field.
    getInjectionMgrMethod = CtMethod.make("public void __xr__setInjectionManager(InjectionManager injection) {  __xr__injectionManager = injection;}", cc);
    cc.addMethod(getInjectionMgrMethod);
    
    // Only methods declared in this class are edited, and only those named exactly write or
    // starting with print.
    for (CtMethod m: cc.getDeclaredMethods()) {
      // apply to print* and write methods
      String methodName = m.getName();
      if (methodName.startsWith("print") || methodName.equals("write")) {
        m.instrument(new ExprEditor() {
          @Override
          public void edit(MethodCall m) throws CannotCompileException {
            // Inside those methods every call named write is replaced, whatever its owner. All
            // arguments go to the manager. A non-null array it returns replaces the first three
            // arguments with that array, offset 0 and its length, so a 12-byte result gives (b, 0,
            // 12). A null result keeps the original arguments, and $proceed then makes the
            // original call.
            if ("write".equals(m.getMethodName())) {
              m.replace("{  " +
                  "if (__xr__injectionManager != null) {" +
                  "    byte[] b = __xr__injectionManager.write($$);" +
                  "    if (b != null) {" +
                  "      $1 = b;" +
                  "      $2 = 0;" +
                  "      $3 = b.length;" +
                  "    }" +
                  "  }" +
              "  $_ = $proceed($$);" +
              "}");
            }
          }
      });
      }
    }
  }
}
