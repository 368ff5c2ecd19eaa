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
 * Wraps getOutputs in the processed class, so each call is reported to ORMCollector as a stored
 * procedure call. The report carries the instance, the class and method names, the arguments and
 * the name getProcedureName returns. The original logic runs in the copy NoConflict.copyMethod
 * makes, and doneCall closes the record in finally.
 */
public class HibernateProcedureInstrumenter extends JavassistClassBytecodeProcessor {
  private static final HashSet<String> methodNames = new HashSet<String>(Arrays.asList("getOutputs"));

  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass cc) throws CannotCompileException, NotFoundException {
    for (CtMethod method : cc.getDeclaredMethods()) {
      if (methodNames.contains(method.getName())) {
        instrumentMethod(cc, method);
      }
    }
  }

  private void instrumentMethod(CtClass cc, CtMethod method) throws CannotCompileException, NotFoundException {
    CtMethod copy = NoConflict.copyMethod(method);
    String bodyCall;
    // Void overloads have no value to pass back, so they call the copy and then return.
    if (CtClass.voidType == method.getReturnType()) {
      bodyCall = copy.getName() + "($$); return;";
    } else {
      bodyCall = "return " + copy.getName() + "($$);";
    }
    // getProcedureName is evaluated on the instance before the original runs; if registration
    // throws, outer stays false and doneCall is skipped.
    method.setBody("{" +
        "  boolean outer = false;" +
        "  try {" +
        "    outer = " + inject(ORMCollector.class) + ".registerHibernateProcedureCall($0, \"" + cc.getName() + "\", \"" + method.getName() + "\", $args, getProcedureName());" +
        bodyCall +
        "  } finally {" +
        "    if (outer) { " + inject(ORMCollector.class) + ".doneCall(); }" +
        "  }" +
        "}");
  }
}
