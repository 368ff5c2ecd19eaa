/*
 * Rewrites the entity manager methods a class declares so that each call is reported to
 * ORMCollector. process picks whichever Hibernate session interface name the class pool has and
 * checks whether the old entity-mode API applies, then instruments every declared method whose
 * name is watched. Each instrumented method keeps its original body under a copied name and calls
 * it between registerJPACall and doneCall.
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

public class JpaEntityManagerProcessor extends JavassistClassBytecodeProcessor {
  // List of methods that we are watching
  private static final HashSet<String> jpaMethodNames = new HashSet<>(Arrays.asList("persist", "merge", "remove", "find", "getReference", "flush", "lock", "refresh", "clear", "detach", "contains"));
  // methods whose first argument is an entity whose id can be resolved
  private static final HashSet<String> sessionMethodNames = new HashSet<>(Arrays.asList("persist", "merge", "remove", "lock", "refresh", "detach", "contains"));

  /**
   * When true, calls whose first argument is an entity also try to resolve and report its
   * identifier.
   */
  private final boolean trackEntityIds;

  public JpaEntityManagerProcessor(boolean trackEntityIds) {
    this.trackEntityIds = trackEntityIds;
  }

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    String sessionImpl;
    try {
      // The older engine package is probed first; if the pool lacks it, the engine.spi name is
      // used.
      cp.get(NoConflict.unshaded("org.hibernate", "engine.SessionImplementor"));
      sessionImpl = NoConflict.unshaded("org.hibernate", "engine.SessionImplementor");
    } catch (NotFoundException nfe) {
      sessionImpl = NoConflict.unshaded("org.hibernate", "engine.spi.SessionImplementor");
    }

    boolean useEntityMode = HibernateVersionDetector.isOldHibernate(cp);
    for (CtMethod cm : cc.getDeclaredMethods()) {
      if (jpaMethodNames.contains(cm.getName())) {
        instrumentJpaMethod(cc, cm, sessionImpl, useEntityMode);
      }
    }
  }

  private void instrumentJpaMethod(CtClass cc, CtMethod cm, String sessionImpl, boolean useEntityMode) throws CannotCompileException, NotFoundException {
    CtMethod imethod = NoConflict.copyMethod(cm);

    String returnSection = "";
    // A void method needs a separate call and return, because Java source cannot return a void
    // expression.
    if (CtClass.voidType == cm.getReturnType()) {
      returnSection = imethod.getName() + "($$); return;";
    } else {
      returnSection = "return " + imethod.getName() + "($$);";
    }

    String getEntityId = "";
    if (trackEntityIds && sessionMethodNames.contains(cm.getName())) {
      // For old Hibernate, getIdentifier takes the entity mode; for newer versions it takes the
      // session itself.
      String entityModeArg = useEntityMode ? "sessImpl.getEntityMode()" : "sessImpl";
      // Any failure while resolving the id is swallowed so the call still runs, and entityId then
      // stays null.
      getEntityId = "if ($1 != null) { " +
        " try { " +
        "   " + sessionImpl + " sessImpl = (" + sessionImpl + ") getSession(); " +
        "   entityId = sessImpl.getEntityPersister(sessImpl.guessEntityName($1), $1).getIdentifier($1, " + entityModeArg + "); " +
        " } catch (Throwable e) {}" +
        "}";
    }

    // doneCall runs in finally only when registerJPACall returned true, so only the outermost call
    // is closed, even when the original method throws.
    String text = "{" +
      "  boolean outer = false;" +
      "  try {" +
      "    Object entityId = null;" +
      "    " + getEntityId +
      "    outer = " + inject(ORMCollector.class) + ".registerJPACall($0, \"" + cc.getName() + "\", \"" + cm.getName() + "\", $args, entityId);" +
      returnSection +
      "  } finally {" +
      "    if (outer) { " + inject(ORMCollector.class) + ".doneCall(); }" +
      "  }" +
      "}";

    cm.setBody(text);
  }
}
