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
 * Wraps the list, uniqueResult and scroll methods declared by the processed class, so each call is
 * registered with ORMCollector before the original logic runs in the copy NoConflict.copyMethod
 * makes. Registration passes the instance, the class and method names and all arguments, with null
 * for the entity id, and doneCall closes the record in finally.
 */
public class HibernateListInstrumenter extends JavassistClassBytecodeProcessor {
  /**
   * Name-only matching, so all overloads of these methods are wrapped.
   */
  private static final HashSet<String> methodNames = new HashSet<String>(Arrays.asList("list", "uniqueResult", "scroll"));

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
    // Void overloads have no value to pass back, so they call the copy and return on their own.
    if (CtClass.voidType == method.getReturnType()) {
      bodyCall = copy.getName() + "($$); return;";
    } else {
      bodyCall = "return " + copy.getName() + "($$);";
    }
    // doneCall runs only when registerHibernateCall returned true; if registration throws, outer
    // stays false.
    method.setBody("{" +
        "  boolean outer = false;" +
        "  try {" +
        "    outer = " + inject(ORMCollector.class) + ".registerHibernateCall($0, \"" + cc.getName() + "\", \"" + method.getName() + "\", $args, null);" +
        bodyCall +
        "  } finally {" +
        "    if (outer) { " + inject(ORMCollector.class) + ".doneCall(); }" +
        "  }" +
        "}");
  }
}
