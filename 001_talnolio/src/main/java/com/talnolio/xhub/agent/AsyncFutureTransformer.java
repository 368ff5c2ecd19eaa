/*
 * Used as a ClassFileTransformer, it rewrites classes with ASM so that get calls report a join
 * point and run calls are bracketed by registry updates. transform passes each class to process,
 * which applies FutureTrackingVisitor. That visitor refuses interfaces and blacklisted names, then
 * looks at each instance method that is neither bridge nor synthetic. A method named get passes
 * this to AsyncSinks.createJoinPoint on entry. A method named run stores this in FuturesRegistry
 * for the length of the call and removes it on both normal and exceptional exit.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.objectweb.asm.ClassVisitor;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.Label;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.Opcodes;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.Type;
import com.talnolio.xrebel.async.sdk.AsyncSinks;
import com.talnolio.xrebel.async.sdk.FuturesRegistry;
import com.talnolio.xrebel.util.cbp.asm.AbstractMethodBoundariesAwareVisitor;
import com.talnolio.xrebel.util.cbp.asm.AsmClassBytecodeProcessor;
import com.talnolio.xrebel.util.cbp.asm.DoNotTransform;
import com.talnolio.xrebel.util.filters.ClassNameFilter;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

public class AsyncFutureTransformer extends AsmClassBytecodeProcessor<AsmClassBytecodeProcessor.ClassVisitorFactory> implements Opcodes, ClassFileTransformer {
  private static final String asyncSinksType = Type.getInternalName(AsyncSinks.class);
  private static final String futuresRegistryType = Type.getInternalName(FuturesRegistry.class);

  public AsyncFutureTransformer() {
    super(
      new ClassVisitorFactory() {
        @Override
        public ClassVisitor make(ClassVisitor visitor, String className) {
          return new FutureTrackingVisitor(ASM7, visitor);
        }
      }
    );
  }

  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
    // classBeingRedefined and protectionDomain are ignored; the result is whatever process returns
    // for the loader, class name and bytes.
    return process(loader, className, classfileBuffer);
  }

  private static class FutureTrackingVisitor extends ClassVisitor {
    FutureTrackingVisitor(int api, ClassVisitor visitor) {
      super(api, visitor);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
      // The blacklist is checked before the interface test, and either case throws DoNotTransform,
      // which leaves the class unchanged.
      if (ClassNameFilter.ztInternalBlacklist.matches(name)) {
        throw new DoNotTransform("Skipping blacklisted class " + name);
      }
      if ((access & ACC_INTERFACE) == ACC_INTERFACE) {
        throw new DoNotTransform("Skipping interface " + name);
      }

      super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
      MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
      if (methodVisitor != null) {
        methodVisitor = wrapMethod(access, name, desc, methodVisitor);
      }
      return methodVisitor;
    }

    private MethodVisitor wrapMethod(int access, String name, String desc, MethodVisitor methodVisitor) {
      MethodVisitor result = methodVisitor;

      // Static methods have no this in slot 0, which the injected code loads, so they are skipped
      // along with bridge and synthetic methods.
      if ((access & ACC_BRIDGE) == ACC_BRIDGE || (access & Opcodes.ACC_STATIC) == Opcodes.ACC_STATIC ||
        (access & Opcodes.ACC_SYNTHETIC) == Opcodes.ACC_SYNTHETIC) {
        return result;
      }

      // Matching is by name only, so every overload of get or run is wrapped, whatever its
      // descriptor.
      if ("get".equals(name)) {
        result = wrapGetMethod(access, desc, result);
      } else if ("run".equals(name)) {
        result = wrapRunMethod(access, desc, result);
      }
      return result;
    }

    /*
     * Registers the future for the duration of run() and removes it on every exit.
     */
    private AbstractMethodBoundariesAwareVisitor wrapRunMethod(int access, String desc, MethodVisitor methodVisitor) {
      return new AbstractMethodBoundariesAwareVisitor(methodVisitor, access, desc) {
        // Marks where the protected range begins, after the registry call and ensureTraceTree, so
        // a failure in those two calls is not covered by the removal handler.
        Label entryLabel = new Label();

        @Override
        protected void onMethodEnter() {
          mv.visitVarInsn(ALOAD, 0);
          // Passes this as the Future argument, so the registry entry is the instance whose run is
          // executing.
          mv.visitMethodInsn(INVOKESTATIC, futuresRegistryType, "set", "(Ljava/util/concurrent/Future;)V", false);

          mv.visitMethodInsn(INVOKESTATIC, asyncSinksType, "ensureTraceTree", "()V", false);
          mv.visitLabel(entryLabel);
        }

        @Override
        protected void onMethodEnd() {
          Label normalExit = new Label();
          mv.visitLabel(normalExit);

          // Mark the end of the try block and beginning of the exception handler block
          mv.visitTryCatchBlock(entryLabel, normalExit, normalExit, null);

          // The handler's stack holds the caught Throwable; removing the registry entry leaves it
          // in place to be rethrown.
          removeFuture();
          mv.visitInsn(ATHROW);
        }

        @Override
        protected void onMethodExit(int opcode) {
          // Explicit throws in the body go to the handler, which already removes the entry, so
          // only returns are handled here.
          if (opcode != ATHROW) {
            removeFuture();
          }
        }

        private void removeFuture() {
          mv.visitMethodInsn(INVOKESTATIC, futuresRegistryType, "remove", "()V", false);
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
          super.visitMaxs(maxStack + 5, maxLocals + 2);
        }
      };
    }

    private AbstractMethodBoundariesAwareVisitor wrapGetMethod(int access, String desc, MethodVisitor methodVisitor) {
      return new AbstractMethodBoundariesAwareVisitor(methodVisitor, access, desc) {
        @Override
        protected void onMethodEnter() {
          mv.visitVarInsn(ALOAD, 0);
          // Only entry is instrumented, so the join point is recorded before get runs, whether get
          // later returns or throws.
          mv.visitMethodInsn(INVOKESTATIC, asyncSinksType, "createJoinPoint", "(Ljava/lang/Object;)V", false);
        }
      };
    }
  }
}
