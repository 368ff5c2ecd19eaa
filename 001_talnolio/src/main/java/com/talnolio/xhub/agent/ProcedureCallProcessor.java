/*
 * Rewrites the execution and result methods of a procedure-call class so that each call is
 * reported to ORMCollector with the procedure name. Each declared method whose name is in the set
 * keeps its original body under a copied name. The new body registers the call, runs the copy, and
 * in finally ends the registration when it was the outermost call.
 */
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

public class ProcedureCallProcessor extends JavassistClassBytecodeProcessor {
  // List of methods that we are watching
  private static final HashSet<String> procedureMethodNames = new HashSet<>(Arrays.asList(
    "getResultList", "getSingleResult", "internalExecuteUpdate", "executeUpdate",  // doing executes and queries using ProcedureCall
    "execute", "hasMoreResults", "getUpdateCount"
  ));

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    for (CtMethod cm : cc.getDeclaredMethods()) {
      if (procedureMethodNames.contains(cm.getName())) {
        instrumentProcedureMethod(cc, cm);
      }
    }
  }

  private void instrumentProcedureMethod(CtClass cc, CtMethod cm) throws NotFoundException, CannotCompileException {
    CtMethod imethod = NoConflict.copyMethod(cm);

    String returnSection = "";
    // A void method calls the copy and then returns, since a void call cannot be returned as a
    // value.
    if (CtClass.voidType == cm.getReturnType()) {
      returnSection = imethod.getName() + "($$); return;";
    } else {
      returnSection = "return " + imethod.getName() + "($$);";
    }

    // The generated code reads procedureCall from the instrumented object, so the target class
    // must have a member of that name.
    String text = "{" +
      "  boolean outer = false;" +
      "  try {" +
      "    outer = " + inject(ORMCollector.class) +
      "        .registerJPAProcedureCall($0, \"" + cc.getName() + "\", \"" + cm.getName() + "\", $args, procedureCall.getProcedureName());" +
      returnSection +
      "  } finally {" +
      "    if (outer) { " + inject(ORMCollector.class) + ".doneCall(); }" +
      "  }" +
      "}";

    cm.setBody(text);
  }
}
