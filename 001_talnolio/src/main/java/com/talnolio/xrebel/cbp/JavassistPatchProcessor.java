package com.talnolio.xrebel.cbp;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;

/**
 * A Javassist processor that patches a class; when patch returns false the class is left as it is.
 */
public abstract class JavassistPatchProcessor extends ModifyingClassBytecodeProcessor {

  @Override
  public final boolean processClass(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    return patch(pool, loader, cc);
  }

  public abstract boolean patch(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException;
}
