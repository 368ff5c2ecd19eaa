/*
 * Makes the output stream class implement RebelOutputStream and lets an InjectionManager replace
 * data before it is written. A new field holds the manager, and __xr__setInjectionManager is the
 * only added code that assigns it. While the field is null, every write behaves as before.
 * write(int) is moved to a relocated copy and wrapped, write(byte[],int,int) is patched in place,
 * and the char[] and String overloads are patched only when the class declares them. Each patched
 * write takes the manager's non-null replacement instead of its own arguments.
 */
package com.talnolio.xrebel.reqint.websphere;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtField;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.CtNewMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.javassist.bytecode.DuplicateMemberException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.sdk.http.RebelOutputStream;
import com.talnolio.xrebel.util.NoConflict;

public final class SRTOutputStreamCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass o)
      throws CannotCompileException, NotFoundException {

    cp.importPackage("com.talnolio.xrebel.sdk.http");

    try {
      // Adding the field also serves as the already-processed check: a DuplicateMemberException
      // means an earlier pass added it, so the class is left as it is.
      o.addField(CtField.make("private InjectionManager __xr__injectionManager = null;", o));
    } catch (DuplicateMemberException e) {
      return;
    }

    // the interface is looked up through this class pool
    o.addInterface(cp.get(RebelOutputStream.class.getName()));
    // The hooks read the field added above, so they can only be compiled after it exists.
    addInjectionManagerHooks(cp, o);

  }

  private void addInjectionManagerHooks(ClassPool cp, CtClass o) throws CannotCompileException, NotFoundException {
    // Until this setter is called, the field stays null and all write paths fall through to the
    // original behaviour.
    o.addMethod(
      CtMethod.make("public void __xr__setInjectionManager(InjectionManager injection) {"
        + "  __xr__injectionManager = injection;"
        + "}", o));

    // The overload is looked up by parameter type, and a missing write(int) throws
    // NotFoundException out of process.
    final CtMethod origMethod = o.getDeclaredMethod("write", cp.get(new String[]{"int"}));
    final String origMethodRelocatedName = NoConflict.name(origMethod.getName());
    o.addMethod(CtNewMethod.copy(origMethod, origMethodRelocatedName, o, null));
    // A non-null array from the manager is written one element at a time through the relocated
    // method. A returned {1, 2, 3} gives three calls, and a null result writes the original value
    // unchanged.
    origMethod.setBody("{"
      + "  if (__xr__injectionManager != null) {"
      + "    byte[] b = __xr__injectionManager.write($1);"
      + "    if (b != null) {"
      + "      for (int i = 0; i < b.length; i++) {"
      + "        " + origMethodRelocatedName + "((int)b[i]);"
      + "      }"
      + "    } else {"
      + "      " + origMethodRelocatedName + "($$);"
      + "    }"
      + "  } else {"
      + "    " + origMethodRelocatedName + "($$);"
      + "  }"
      + "}");

    // This overload is required. Replacing the arguments makes the original body write the whole
    // returned array: a 5-byte result becomes b, offset 0, length 5.
    o.getDeclaredMethod("write", cp.get(new String[]{byte[].class.getName(), "int", "int"}))
      .insertBefore("{"
        + "  if (__xr__injectionManager != null) {"
        + "    byte[] b = __xr__injectionManager.write($$);"
        + "    if (b != null) {"
        + "      $1 = b;"
        + "      $2 = 0;"
        + "      $3 = b.length;"
        + "    }"
        + "  }"
        + "}");

    try {
      // The same argument swap for char[]. Its absence is caught, so the class is still processed
      // without it.
      o.getDeclaredMethod("write", cp.get(new String[]{char[].class.getName(), "int", "int"}))
        .insertBefore("{"
          + "  if (__xr__injectionManager != null) {"
          + "    char[] b = __xr__injectionManager.write($$);"
          + "    if (b != null) {"
          + "      $1 = b;"
          + "      $2 = 0;"
          + "      $3 = b.length;"
          + "    }"
          + "  }"
          + "}");
    } catch (NotFoundException e) {
      // we By-Design don't require char-version of OutputStream.write() method.
    }

    try {
      // For a String the length comes from length(); this overload is optional as well.
      o.getDeclaredMethod("write", cp.get(new String[]{String.class.getName(), "int", "int"}))
        .insertBefore("{"
          + "  if (__xr__injectionManager != null) {"
          + "    String b = __xr__injectionManager.write($$);"
          + "    if (b != null) {"
          + "      $1 = b;"
          + "      $2 = 0;"
          + "      $3 = b.length();"
          + "    }"
          + "  }"
          + "}");
    } catch (NotFoundException e) {
      // we By-Design don't require String-version of OutputStream.write() method.
    }
  }
}
