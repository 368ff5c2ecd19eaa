package com.talnolio.xrebel.cbp;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;

/**
 * A Javassist processor whose hook tells whether it changed the class; an unchanged class is
 * returned as null, so the JVM keeps its original bytes.
 */
public abstract class ModifyingClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  /**
   * Set by the hook on the thread that runs it; the previous value is restored afterwards, since
   * processing a class may load another class through this processor.
   */
  private final ThreadLocal<Boolean> modified = new ThreadLocal<Boolean>();

  @Override
  public byte[] process(ClassLoader loader, String name, byte[] b) {
    Boolean outer = modified.get();
    modified.set(Boolean.FALSE);
    try {
      byte[] result = super.process(loader, name, b);
      return Boolean.TRUE.equals(modified.get()) ? result : null;
    } finally {
      modified.set(outer);
    }
  }

  @Override
  public final void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    modified.set(processClass(pool, loader, cc));
  }

  /**
   * @return true if the class was changed
   */
  public abstract boolean processClass(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException;
}
