/*
 * Wraps the Hibernate entity operations named insert, update, delete, get and refresh in a class
 * being transformed, so that each call is reported to ORMCollector with its arguments and, where
 * it can be found, the entity id. process scans the class's declared methods and passes each match
 * to instrumentEntityCrud. That method makes a copy with NoConflict.copyMethod, then rewrites the
 * original body to register the call, call the copy and close the record in finally. The id comes
 * from the first Serializable parameter or, when id lookup is enabled, from the persister for the
 * first Object parameter.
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

public class HibernateEntityCrudInstrumenter extends JavassistClassBytecodeProcessor {
  /**
   * Matching is by name only, so every overload with one of these names is wrapped.
   */
  private static final HashSet<String> methodNames = new HashSet<String>(Arrays.asList("insert", "update", "delete", "get", "refresh"));
  /**
   * When true, an entity passed as Object is resolved to its id through the persister at runtime.
   */
  private final boolean supportsIdLookup;

  public HibernateEntityCrudInstrumenter(boolean supportsIdLookup) {
    this.supportsIdLookup = supportsIdLookup;
  }

  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass cc) throws CannotCompileException, NotFoundException {
    for (CtMethod method : cc.getDeclaredMethods()) {
      if (methodNames.contains(method.getName())) {
        instrumentEntityCrud(cc, method);
      }
    }
  }

  private void instrumentEntityCrud(CtClass cc, CtMethod method) throws CannotCompileException, NotFoundException {
    CtMethod copy = NoConflict.copyMethod(method);
    String bodyCall;
    // Void methods have no result to return, so they call the copy and return explicitly.
    if (CtClass.voidType == method.getReturnType()) {
      bodyCall = copy.getName() + "($$); return;";
    } else {
      bodyCall = "return " + copy.getName() + "($$);";
    }


    CtClass[] parameterTypes = method.getParameterTypes();
    // Indexes are zero-based while Javassist numbers parameters from $1, so for parameters
    // (String, Serializable) the index is 1 and the generated code reads "entityId = $2;".
    int serializableIndex = indexOfParameterType("java.io.Serializable", parameterTypes);
    int objectIndex = indexOfParameterType("java.lang.Object", parameterTypes);

    String entityIdAssignment;
    if (serializableIndex > -1) {
      entityIdAssignment = "entityId = $" + (serializableIndex + 1) + ";";
    } else if (supportsIdLookup && objectIndex > -1) {
      String paramName = "$" + (objectIndex + 1);
      // The lookup runs inside a try that swallows any Throwable, so a failed lookup leaves
      // entityId null and the operation still proceeds.
      entityIdAssignment = "if (" + paramName + " != null) {" +
          "  try {" +
          "    entityId = getEntityPersister(guessEntityName(" + paramName + "), " + paramName + ").getIdentifier(" + paramName + ", $0);" +
          "  } catch (Throwable e) {}" +
          "}";
    } else {
      entityIdAssignment = "";
    }

    // If registration throws, outer stays false, so doneCall in finally runs only when
    // registerHibernateCall returned true.
    method.setBody("{" +
        "  boolean outer = false;" +
        "  try {" +
        "    Object entityId = null;" +
        "    " + entityIdAssignment + "" +
        "    outer = " + inject(ORMCollector.class) + ".registerHibernateCall($0, \"" + cc.getName() + "\", \"" + method.getName() + "\", $args, entityId);" +
        bodyCall +
        "  } finally {" +
        "    if (outer) { " + inject(ORMCollector.class) + ".doneCall(); }" +
        "  }" +
        "}");
  }

  /**
   * Compares fully qualified names and returns the first exact match, or -1; subtypes do not
   * match.
   */
  private int indexOfParameterType(String parameterTypeName, CtClass[] parameterTypes) {
    for (int i = 0; i < parameterTypes.length; i++) {
      if (parameterTypeName.equals(parameterTypes[i].getName())) {
        return i;
      }
    }
    return -1;
  }
}
