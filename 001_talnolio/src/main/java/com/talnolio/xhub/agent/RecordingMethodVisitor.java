/*
 * Base for a chain of ASM method visitors that decide whether each method matches. Every visit
 * first forwards to the wrapped visitor, then logs and hands record the instruction name, plus for
 * some instructions the opcode and called name. Subclasses clear active when an instruction
 * disqualifies the method. visitEnd marks the method's MethodResult as matched only if active is
 * still true. forMethod and withContext travel down the whole chain, and withContext must be
 * called before any visit because logging and visitEnd read the context.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.objectweb.asm.Handle;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.Label;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.Opcodes;

/**
 * MethodVisitor that holds state and passes each visited instruction to
 * {@link #record(Object...)}, which you can use to record opcodes you care about.
 * <p>
 * Also provides {@link #forMethod(String)} where you can tell which method is currently being processed.
 */
abstract class RecordingMethodVisitor extends MethodVisitor implements Configurable {

  /**
   * Simple name of the runtime subclass, used as the log prefix, for example
   * "PredicateChainVisitor: visitInsn 177".
   */
  protected final String visitorName;

  protected VisitorContext context;

  /**
   * forMethod resets this to true; once a subclass sets it false, it stays false until the next
   * method.
   */
  protected boolean active = true;

  protected String currentMethod;

  /**
   * The wrapped visitor must itself be a RecordingMethodVisitor, which is what makes the
   * Configurable casts below hold.
   */
  protected RecordingMethodVisitor(RecordingMethodVisitor mv) {
    super(Opcodes.ASM7, mv);
    this.visitorName = this.getClass().getSimpleName();
  }

  protected abstract void record(Object... details);

  @Override
  public Configurable withContext(VisitorContext ctx) {
    if (mv != null) {
      ((Configurable)mv).withContext(ctx);
    }
    this.context = ctx;
    return this;
  }

  @Override
  public MethodVisitor forMethod(String method) {
    if (mv != null) {
      ((Configurable)mv).forMethod(method);
    }
    // Resetting here lets one chain instance be reused for each method of a class, one method at a
    // time.
    this.currentMethod = method;
    this.active = true;
    return this;
  }

  @Override
  public void visitFrame(int type, int numLocal, Object[] local, int numStack, Object[] stack) {
    super.visitFrame(type, numLocal, local, numStack, stack);
    record("visitFrame");
  }

  @Override
  public void visitEnd() {
    super.visitEnd();

    // Every visitor in a chain gets the same context and so the same results map. Each visitor
    // that stayed active sets the same entry to matched and none clears it, so the entry ends
    // matched if any visitor accepted the method. The lookup also creates an entry for methods
    // that no visitor accepts.
    MethodResult result = MethodResult.getOrCreate(currentMethod, context.results);
    if (active) {
      result.setMatch(true);
      logMessage("matches: " + this.currentMethod);
    }

  }

  private void logMessage(String message) {
    if (context.enabled) {
      context.logger.debug(visitorName + ": " + message);
    }
  }

  private void logOpcode(String op, int opcode) {
    if (context.enabled) {
      context.logger.debug(visitorName + ": " + op + " " + opcode);
    }
  }

  @Override
  public void visitInsn(int opcode) {
    super.visitInsn(opcode);
    logOpcode("visitInsn", opcode);
    record("visitInsn", opcode);
  }

  @Override
  public void visitIntInsn(int opcode, int operand) {
    super.visitIntInsn(opcode, operand);
    logOpcode("visitIntInsn", opcode);
    record("visitIntInsn", opcode);
  }

  @Override
  public void visitVarInsn(int opcode, int var) {
    super.visitVarInsn(opcode, var);
    logOpcode("visitVarInsn", opcode);
    record("visitVarInsn", opcode);
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    super.visitTypeInsn(opcode, type);
    logOpcode("visitTypeInsn", opcode);
    record("visitTypeInsn", opcode);
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    super.visitFieldInsn(opcode, owner, name, desc);
    logOpcode("visitFieldInsn", opcode);
    record("visitFieldInsn", opcode);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    super.visitMethodInsn(opcode, owner, name, desc, itf);
    logOpcode("visitMethodInsn", opcode);
    // Only method calls add a third element, the called name, which EqualsHashCodeVisitor checks
    // against its allowed names.
    record("visitMethodInsn", opcode, name);
  }

  @Override
  public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
    super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
    logMessage("visitInvokeDynamicInsn");
    record("visitInvokeDynamicInsn");
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    super.visitJumpInsn(opcode, label);
    logOpcode("visitJumpInsn", opcode);
    record("visitJumpInsn", opcode);
  }

  @Override
  public void visitLdcInsn(Object cst) {
    super.visitLdcInsn(cst);
    logMessage("visitLdcInsn");
    record("visitLdcInsn");
  }

  @Override
  public void visitIincInsn(int var, int increment) {
    super.visitIincInsn(var, increment);
    logMessage("visitIincInsn");
    record("visitIincInsn");
  }

  @Override
  public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    super.visitTableSwitchInsn(min, max, dflt, labels);
    logMessage("visitTableSwitchInsn");
    record("visitTableSwitchInsn");
  }

  @Override
  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    super.visitLookupSwitchInsn(dflt, keys, labels);
    logMessage("visitLookupSwitchInsn");
    record("visitLookupSwitchInsn");
  }

  @Override
  public void visitMultiANewArrayInsn(String desc, int dims) {
    super.visitMultiANewArrayInsn(desc, dims);
    logMessage("visitMultiANewArrayInsn");
    record("visitMultiANewArrayInsn");
  }

  @Override
  public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    super.visitTryCatchBlock(start, end, handler, type);
    logMessage("visitTryCatchBlock");
    record("visitTryCatchBlock");
  }
}
