/*
 * Rewrites the methods selected by the subclass's matches so that each calls WarmupContext.start
 * on entry and WarmupContext.stop on every exit. Normal returns call stop just before the return
 * instruction. Exceptions are caught by a catch-all handler added at the method's end, which calls
 * stop and rethrows. Subclasses supply only matches; make builds a visitor per class, and
 * AsmClassBytecodeProcessor subclasses pass an instance of this class to their superclass.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.objectweb.asm.ClassVisitor;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.Label;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.xhub.agent.warmup.rpi.WarmupContext;
import com.talnolio.xrebel.util.cbp.asm.AbstractMethodBoundariesAwareVisitor;
import com.talnolio.xrebel.util.cbp.asm.AsmClassBytecodeProcessor;

import static com.talnolio.xhub.agent.bundled.org.objectweb.asm.Opcodes.ASM9;
import static com.talnolio.xhub.agent.bundled.org.objectweb.asm.Opcodes.ATHROW;
import static com.talnolio.xhub.agent.bundled.org.objectweb.asm.Opcodes.INVOKESTATIC;

/**
 * Wraps matching methods with calls to WarmupContext start and stop.
 */
public abstract class TimedMethodProcessor implements AsmClassBytecodeProcessor.ClassVisitorFactory {

    /**
     * JVM internal names use '/' instead of '.', as INVOKESTATIC owners require.
     */
    private static final String warmupContextName = WarmupContext.class.getName().replace('.', '/');

    /**
     * Decides from access flags, method name and JVM descriptor whether a method is wrapped.
     */
    public abstract boolean matches(int access, String name, String desc);

    @Override
    public ClassVisitor make(final ClassVisitor target, String className) {
        // The visitor passes every class element through to target unchanged and only replaces the
        // method visitors of matching methods.
        return new ClassVisitor(ASM9, target) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                                             String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                // Non-matching methods keep the plain visitor, and constructors can be excluded
                // globally through InstrumentationFlags.
                if (!matches(access, name, desc) || (InstrumentationFlags.excludeConstructors && name.equals("<init>"))) {
                    return mv;
                }
                // The anonymous visitor's fields and overrides hold per-method state, so each
                // wrapped method gets its own startLabel.
                return new AbstractMethodBoundariesAwareVisitor(mv, access, desc) {
                    private final Label startLabel = new Label();

                    @Override
                    protected void onMethodEnter() {
                        // Calls start before any original instruction, so stop is always paired
                        // with an earlier start.
                        mv.visitMethodInsn(INVOKESTATIC, warmupContextName, "start", "()V", false);
                        // The label is placed after the start call, so an exception thrown inside
                        // start is not caught by the handler and does not trigger stop.
                        mv.visitLabel(startLabel);
                    }

                    @Override
                    protected void onMethodEnd() {
                        Label endLabel = new Label();
                        // The label ends the protected range and also marks where the handler code
                        // starts.
                        mv.visitLabel(endLabel);
                        // catch-all handler covering the whole method body
                        mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);

                        // Runs in the handler with the thrown exception still on the stack, so
                        // ATHROW rethrows it after stop returns.
                        invokeStop();
                        // Rethrowing keeps the original exception as the method's visible outcome.
                        mv.visitInsn(ATHROW); // re-throw and propagate
                    }

                    @Override
                    protected void onMethodExit(int opcode) {
                        // Throws are handled by the catch-all handler, don't invoke stop twice
                        if (opcode != ATHROW) {
                            // Inserted before each normal return instruction.
                            invokeStop();
                        }
                    }

                    private void invokeStop() {
                        // A static, argument-free call, so it needs no locals and leaves the
                        // operand stack unchanged.
                        mv.visitMethodInsn(INVOKESTATIC, warmupContextName, "stop", "()V", false);
                    }
                };
            }
        };
    }
}
