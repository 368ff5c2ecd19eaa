/*
 * Wraps an optional delegate ASM method visitor so that each visited method also records its
 * maximum code size and its method-call count in the class context's results. withContext must run
 * before any method reaches visitEnd, because visitEnd reads classInfo.results. A non-null
 * delegate must also implement Configurable, since both calls cast it.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.commons.CodeSizeEvaluator;

public class MethodCounterVisitor implements Configurable {

  private final MethodVisitor visitor;
  private VisitorContext classInfo;

  public MethodCounterVisitor(MethodVisitor visitor) {
    this.visitor = visitor;
  }

  @Override
  public Configurable withContext(final VisitorContext classInfo) {
    if (visitor != null) {
      ((Configurable)visitor).withContext(classInfo);
    }
    this.classInfo = classInfo;
    return this;
  }

  @Override
  public MethodVisitor forMethod(final String methodName) {
    // The delegate's forMethod result is discarded; the evaluator below forwards events to the
    // delegate itself, and with a null delegate it only measures.
    if (visitor != null) {
      ((Configurable)visitor).forMethod(methodName);
    }

    // getMaxSize gives the evaluator's upper bound on the method's bytecode size and is stored as
    // the count; the number of method-call instructions is stored as the depth.
    return new CodeSizeEvaluator(visitor) {
      int insnCount = 0;
      @Override
      public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itfc) {
        super.visitMethodInsn(opcode, owner, name, desc, itfc);
        insnCount++;
      }

      @Override
      public void visitEnd() {
        super.visitEnd();
        MethodResult methodResult = MethodResult.getOrCreate(methodName, classInfo.results);
        methodResult.setCount(getMaxSize());
        methodResult.setDepth(insnCount);
      }

    };
  }
}
