/*
 * Uses the AlreadyPatched marker interface as a flag on a class, so callers can patch it once.
 * Returns true if the class already declared the marker; otherwise adds it and returns false.
 */
package com.talnolio.xrebel.util.cbp;

import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;

public class PatchOnceHelper {

  public static boolean getAndSetAlreadyPatched(ClassPool pool, CtClass clz) throws NotFoundException {
    String name = AlreadyPatched.class.getName();
    for (String iface : clz.getClassFile2().getInterfaces()) {
      if (name.equals(iface)) {
        return true;
      }
    }
    clz.addInterface(pool.get(name));
    return false;
  }
}
