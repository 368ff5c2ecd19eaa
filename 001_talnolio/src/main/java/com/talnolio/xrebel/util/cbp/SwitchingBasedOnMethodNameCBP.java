package com.talnolio.xrebel.util.cbp;

import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

/**
 * Applies one or the other {@link JavassistClassBytecodeProcessor} based on whether method {@code methodName} is found.
 */
public class SwitchingBasedOnMethodNameCBP extends SwitchingCBP {
  private final String methodName;

  public SwitchingBasedOnMethodNameCBP(JavassistClassBytecodeProcessor fallbackCBP, JavassistClassBytecodeProcessor successCBP, String methodName) {
    super(fallbackCBP, successCBP);
    this.methodName = methodName;
  }

  @Override
  protected void trySuccessAction(CtClass clz) throws NotFoundException {
    // Only methods declared on this class count, and any overload with that name matches. If none
    // exists, NotFoundException selects fallbackCBP.
    clz.getDeclaredMethod(methodName);
  }
}
