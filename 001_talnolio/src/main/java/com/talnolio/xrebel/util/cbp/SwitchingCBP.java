package com.talnolio.xrebel.util.cbp;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

/**
 * Applies different {@link JavassistClassBytecodeProcessor CBP processors} depending upon the <strong>outcome</strong> of
 * {@link #trySuccessAction(com.talnolio.xhub.agent.bundled.javassist.CtClass)}. If it succeeds, it applies {@code successCBP}, otherwise it applies {@code fallbackCBP}.
 */
public abstract class SwitchingCBP extends JavassistClassBytecodeProcessor {
  private final JavassistClassBytecodeProcessor fallbackCBP;
  private final JavassistClassBytecodeProcessor successCBP;

  public SwitchingCBP(JavassistClassBytecodeProcessor fallbackCBP, JavassistClassBytecodeProcessor successCBP) {
    this.fallbackCBP = fallbackCBP;
    this.successCBP = successCBP;
  }


  /**
   * Exactly one of the two processors runs for each class.
   */
  public void process(ClassPool pool, ClassLoader l, CtClass clz) throws CannotCompileException, NotFoundException {
    if (isSuccess(clz)) {
      successCBP.process(pool, l, clz);
    } else {
      fallbackCBP.process(pool, l, clz);
    }
  }

  /**
   * Only NotFoundException selects the fallback. Any other exception from trySuccessAction
   * propagates out of process. Changes it made to clz before throwing are kept.
   */
  protected boolean isSuccess(CtClass clz) {
    try {
      trySuccessAction(clz);
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  /**
   * If this method throws a {@link NotFoundException}, {@code fallbackCBP} will be used.
   * @param clz the ctclass to transform
   * @throws NotFoundException
   */
  protected abstract void trySuccessAction(CtClass clz) throws NotFoundException;

}
