package com.talnolio.xrebel.util.cbp.asm;

import com.talnolio.xhub.agent.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.Opcodes;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * <p>
 * A utility class that calls hooks at method boundaries that you can override to customise the
 * tracking behaviour.
 * </p><p>
 * {@link #onMethodEnter} will be called at the beginning.
 * </p><p>
 * {@link #onMethodExit} will be called <i>for every</i> return or athrow instruction.
 * </p><p>
 * {@link #onMethodEnd} will be called at the end, right before {@link #visitMaxs} is called.
 * </p>
 */
public abstract class AbstractMethodBoundariesAwareVisitor extends LocalVariablesSorter {

  /**
   * LocalVariablesSorter uses access and desc to find where the argument slots end, so locals
   * created by the hooks are placed after them.
   */
  public AbstractMethodBoundariesAwareVisitor(MethodVisitor mv, int access, String desc) {
    super(Opcodes.ASM7, access, desc, mv);
  }

  @Override
  public void visitInsn(int opcode) {
    switch (opcode) {
      case Opcodes.IRETURN:
      case Opcodes.FRETURN:
      case Opcodes.ARETURN:
      case Opcodes.LRETURN:
      case Opcodes.DRETURN:
      case Opcodes.RETURN:
      case Opcodes.ATHROW:
        // The hook runs before the exit instruction is passed on, so code it emits executes with
        // the return value or exception still on the stack.
        onMethodExit(opcode);
        break;
      default:
        break;
    }
    super.visitInsn(opcode);
  }

  @Override
  public void visitCode() {
    super.visitCode();
    // Called after super.visitCode so injected code comes at the very start of the method body.
    onMethodEnter();
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    // Called before visitMaxs so anything the hook emits is still part of the method body when
    // maxes and frames are computed.
    onMethodEnd();
    super.visitMaxs(maxStack, maxLocals);
  }

  /**
   * This method is invoked before every return or athrow instruction.
   */
  protected void onMethodExit(int opcode) {
    // do nothing unless overridden
  }

  /**
   * This method is invoked before the first instruction.
   */
  protected void onMethodEnter() {
    // do nothing unless overridden
  }

  /**
   * This method is invoked after the last instruction (before invoking
   * {@link #visitMaxs(int, int)}).
   */
  protected void onMethodEnd() {
    // do nothing unless overridden
  }

}
