package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.orm.sdk.ORMCollector;
import com.talnolio.xrebel.util.NoConflict;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Wraps every declared method named lock, so each call is reported to ORMCollector with the
 * instance, class and method names and arguments, and null for the entity id. Unlike the similar
 * wrappers here, a NotFoundException while wrapping one overload is swallowed. That method is left
 * unchanged and the other matches are still processed.
 */
public class HibernateLockInstrumenter extends JavassistClassBytecodeProcessor {
  private static final HashSet<String> methodNames = new HashSet<String>(Arrays.asList("lock"));

  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass cc) throws CannotCompileException, NotFoundException {
    for (CtMethod method : cc.getDeclaredMethods()) {
      if (methodNames.contains(method.getName())) {
        instrumentMethod(cc, method);
      }
    }
  }

  private void instrumentMethod(CtClass cc, CtMethod method) throws NotFoundException, CannotCompileException {
    // Covers copying, reading the return type and compiling the new body; a CannotCompileException
    // still propagates to process.
    try {
      CtMethod copy = NoConflict.copyMethod(method);
      String bodyCall;
      // Void lock overloads call the copy and then return explicitly.
      if (CtClass.voidType == method.getReturnType()) {
        bodyCall = copy.getName() + "($$); return;";
      } else {
        bodyCall = "return " + copy.getName() + "($$);";
      }
      // outer guards doneCall so it runs only after a registration that returned true.
      method.setBody("{" +
          "  boolean outer = false;" +
          "  try {" +
          "    outer = " + inject(ORMCollector.class) + ".registerHibernateCall($0, \"" + cc.getName() + "\", \"" + method.getName() + "\", $args, null);" +
          bodyCall +
          "  } finally {" +
          "    if (outer) { " + inject(ORMCollector.class) + ".doneCall(); }" +
          "  }" +
          "}");
    } catch (NotFoundException e) {
      // ignore
    }
  }
}
