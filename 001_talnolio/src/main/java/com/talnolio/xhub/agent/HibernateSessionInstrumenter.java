/*
 * Instruments a Hibernate session class so entity operations and lazy collection loading are
 * reported to ORMCollector. process first asks HibernateVersionDetector whether an old Hibernate
 * is in the pool, because that decides the second argument of getIdentifier in the generated id
 * lookups. instrumentEntityMethod rewrites each declared method with a listed name to register the
 * call, with an entity id where one can be found. If the class declares initializeCollection, that
 * method is then wrapped to report the collection's owner, the owner's id and the role.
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

public class HibernateSessionInstrumenter extends JavassistClassBytecodeProcessor {
  /**
   * Names are matched without regard to signature, so each overload of these operations is
   * wrapped.
   */
  private static final HashSet<String> methodNames = new HashSet<String>(Arrays.asList("flush", "getIdentifier", "contains", "evict", "load", "replicate", "save",
      "saveOrUpdate", "update", "merge", "persist", "delete", "lock", "refresh", "clear", "get", "doWork", "doReturningWork", "disconnect", "reconnect"));
  private final boolean supportsIdLookup;

  public HibernateSessionInstrumenter(boolean supportsIdLookup) {
    this.supportsIdLookup = supportsIdLookup;
  }

  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass cc) throws CannotCompileException, NotFoundException {
    // Computed once per processed class and reused for every wrapped method.
    boolean oldHibernate = HibernateVersionDetector.isOldHibernate(pool);

    for (CtMethod method : cc.getDeclaredMethods()) {
      if (methodNames.contains(method.getName())) {
        instrumentEntityMethod(cc, method, oldHibernate);
      }
    }

    try {
      // A class that does not declare initializeCollection throws NotFoundException here; it is
      // ignored, so the entity methods stay wrapped.
      CtMethod declaredMethod = cc.getDeclaredMethod("initializeCollection");
      CtMethod method = NoConflict.copyMethod(declaredMethod);
      // Old versions pass getEntityMode() and newer ones pass the session itself as the second
      // argument to getIdentifier.
      String session = oldHibernate ? "getEntityMode()" : "$0";
      // Owner and role are read from the first argument inside a try that swallows any Throwable,
      // so they stay null on failure. The id lookup is added only when supportsIdLookup is set and
      // also leaves entityId null on failure. The body calls the copy without returning a value.
      declaredMethod.setBody("{" +
          "  boolean outer = false;" +
          "  try {" +
          "    String role = null;" +
          "    Object entity = null;" +
          "    try {" +
          "      entity = $1.getOwner();" +
          "      role = $1.getRole();" +
          "    } catch (Throwable e) {}" +
          "    Object entityId = null;" +
          (supportsIdLookup ? "    if (entity != null) {" +
              "      try {" +
              "        entityId = getEntityPersister(guessEntityName(entity), entity).getIdentifier(entity, " + session + ");" +
              "      } catch (Throwable e) {}" +
              "    }" : "") +
          "    outer = " + inject(ORMCollector.class) + ".registerHibernatePersistentCollectionCall($0, \"" + cc.getName() + "\", \"" + declaredMethod.getName() + "\", $args, entity, entityId, role);" +
          "    " + method.getName() + "($$);" +
          "  } finally {" +
          "    if (outer) { " + inject(ORMCollector.class) + ".doneCall(); }" +
          "  }" +
          "}");
    } catch (NotFoundException e) {
      //ignore
    }
  }

  private void instrumentEntityMethod(CtClass cc, CtMethod method, boolean oldHibernate) throws CannotCompileException, NotFoundException {
    CtMethod copy = NoConflict.copyMethod(method);
    String bodyCall;
    if (CtClass.voidType == method.getReturnType()) {
      bodyCall = copy.getName() + "($$); return;";
    } else {
      bodyCall = "return " + copy.getName() + "($$);";
    }


    CtClass[] parameterTypes = method.getParameterTypes();
    // For a method taking (String, Object) there is no Serializable parameter, so the Object at
    // index 1 is used and the generated lookup reads $2.
    int serializableIndex = indexOfParameterType("java.io.Serializable", parameterTypes);
    int objectIndex = indexOfParameterType("java.lang.Object", parameterTypes);

    String entityIdAssignment;
    // A Serializable parameter is taken as the id directly and wins over any Object parameter.
    if (serializableIndex > -1) {
      entityIdAssignment = "entityId = $" + (serializableIndex + 1) + ";";
    } else if (supportsIdLookup && objectIndex > -1) {
      String paramName = "$" + (objectIndex + 1);
      String sessionArg = oldHibernate ? "getEntityMode()" : "$0";
      entityIdAssignment = "if (" + paramName + " != null) {" +
          "  try {" +
          "    entityId = getEntityPersister(guessEntityName(" + paramName + "), " + paramName + ").getIdentifier(" + paramName + ", " + sessionArg + ");" +
          "  } catch (Throwable e) {}" +
          "}";
    } else {
      entityIdAssignment = "";
    }

    // outer keeps doneCall from running unless registerHibernateCall returned true.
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
   * Returns the first exact match by qualified name, or -1 when there is none.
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
