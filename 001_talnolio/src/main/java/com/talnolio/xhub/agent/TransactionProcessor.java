/*
 * Wraps the begin, commit and rollback methods a class declares so each call is registered with
 * ORMCollector as a JPA call with no entity id, and runs the original body through a copied
 * method. doneCall in finally ends the registration only when registerJPACall reported the call as
 * outermost.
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

public class TransactionProcessor extends JavassistClassBytecodeProcessor {
  // List of methods that we are watching
  private static final HashSet<String> transactionMethodNames = new HashSet<>(Arrays.asList("begin", "commit", "rollback"));

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    for (CtMethod cm : cc.getDeclaredMethods()) {
      if (transactionMethodNames.contains(cm.getName())) {
        instrumentTransactionMethod(cc, cm);
      }
    }
  }

  private void instrumentTransactionMethod(CtClass cc, CtMethod cm) throws CannotCompileException, NotFoundException {
    CtMethod imethod = NoConflict.copyMethod(cm);

    // The body discards any result from the copy and returns nothing, so it fits only void
    // methods.
    String text = "{" +
      "  boolean outer = false;" +
      "  try {" +
      "    outer = " + inject(ORMCollector.class) + ".registerJPACall($0, \"" + cc.getName() + "\", \"" + cm.getName() + "\", $args, null);" +
      "    " + imethod.getName() + "($$);" +
      "  } finally {" +
      "    if (outer) { " + inject(ORMCollector.class) + ".doneCall(); }" +
      "  }" +
      "}";

    cm.setBody(text);
  }
}
