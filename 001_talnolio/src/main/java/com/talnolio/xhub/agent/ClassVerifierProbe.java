/*
 * Finds out whether the bytecode verifier rejects constructors that call super.<init> on a branch
 * or inside a try-catch block. It generates two small ArrayList subclasses with ASM, then defines
 * and instantiates each one. isSuperInitBroken caches the answer in a static field. Any Throwable
 * while defining or instantiating counts as a rejection. When java.nio.file.Path is not visible to
 * the bootstrap loader, the method answers false without probing.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.objectweb.asm.ClassWriter;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.Label;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.Opcodes;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.Type;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;

import static com.talnolio.xhub.agent.bundled.org.objectweb.asm.Opcodes.*;

/**
 * Figures out whether the verifier rejects a {@code <init>} that calls {@code super.<init>} inside a branch or a try-catch block.
 */
public class ClassVerifierProbe {

  private static Logger LOG = LoggerFactory.getLogger("XRebel");
  /**
   * Null means not yet probed; after the first isSuperInitBroken call it holds the cached answer.
   */
  private static Boolean superInitBroken = null;

  /**
   * Exposes the protected defineClass so the generated bytes become a Class; a fresh loader is
   * made for each probe.
   */
  static class ProbeClassLoader extends ClassLoader {
    Class<?> defineProbe(String name, byte[] body) throws ClassFormatError {
      return defineClass(name, body, 0, body.length);
    }
  }

  public static boolean isSuperInitBroken() {
    if (superInitBroken == null) {
      // If java.nio.file.Path can't be loaded, don't do any verification.
      if (!canLoadNioPath()) {
        superInitBroken = false;
        return false;
      }

      try {
        String probeName = "com/talnolio/xrebel/verify/SuperInitInBranch";

        LOG.trace("Checking super <init> in branch");
        // newInstance links, verifies and runs the generated constructor, so a verifier rejection
        // shows up here as an error caught below.
        new ProbeClassLoader().defineProbe(probeName.replace('/', '.'), buildBranchClass(probeName)).newInstance();
        LOG.trace("Checking super <init> in try-catch");
        // A second loader is needed because the first one has already defined this class name.
        new ProbeClassLoader().defineProbe(probeName.replace('/', '.'), buildTryCatchClass(probeName)).newInstance();

        superInitBroken = false;
      } catch (Throwable e) {
        LOG.trace("super <init> verifier broken, instrumenting constructors without super() and this(): " + e);
        superInitBroken = true;
      }
    }
    return superInitBroken;
  }

  /**
   * Create a class that may fail verification:
   * <pre>
   * public class SuperInitInBranch extends ArrayList {
   *   public SuperInitInBranch() {
   *     if ((int) System.currentTimeMillis() + 1 != 0) { // runtime condition
   *       super();
   *     } else {
   *       super(15);
   *     }
   *     add(getClass());
   *   }
   * }
   * </pre>
   */
  private static byte[] buildBranchClass(String probeName) {
    // Flags 0 tell ASM to compute neither frames nor max sizes, so every frame and the visitMaxs
    // call below are given by hand.
    ClassWriter cw = new ClassWriter(0);
    cw.visit(V1_7, ACC_PUBLIC | ACC_SYNTHETIC, probeName, null, "java/util/ArrayList", null);

    Label superInit = new Label();
    Label afterIf = new Label();

    MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
    mv.visitCode();
    // Entry frame: local 0 is the not-yet-initialized this and the stack is empty.
    mv.visitFrame(F_NEW, 1, new Object[]{UNINITIALIZED_THIS}, 0, NO_ARGS);
    // Trace: (int) currentTimeMillis + 1 is 0 only when the truncated time is -1, so IFEQ almost
    // always falls through to super(). The other path exists so the verifier must merge two paths
    // that each initialize this.
    mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J", false);
    mv.visitInsn(L2I);
    mv.visitInsn(ICONST_1);
    mv.visitInsn(IADD);
    mv.visitJumpInsn(IFEQ, superInit);

    mv.visitVarInsn(ALOAD, 0);
    mv.visitMethodInsn(INVOKESPECIAL, "java/util/ArrayList", "<init>", "()V", false);
    // After super(), local 0 has the probe's own type, which is the state both paths must reach at
    // afterIf.
    mv.visitFrame(F_NEW, 1, new Object[]{probeName}, 0, NO_ARGS);
    mv.visitLabel(afterIf);
    mv.visitVarInsn(ALOAD, 0);
    mv.visitVarInsn(ALOAD, 0);
    mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
    mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/ArrayList", "add", "(Ljava/lang/Object;)Z", false);
    mv.visitInsn(POP);
    mv.visitInsn(RETURN);

    // The jump target starts again with an uninitialized this, as at entry.
    mv.visitFrame(F_NEW, 1, new Object[]{UNINITIALIZED_THIS}, 0, NO_ARGS);
    mv.visitLabel(superInit);
    mv.visitVarInsn(ALOAD, 0);
    mv.visitIntInsn(BIPUSH, 15);
    mv.visitMethodInsn(INVOKESPECIAL, "java/util/ArrayList", "<init>", "(I)V", false);
    // Jumps back so that the super(15) path joins the initialized path at afterIf.
    mv.visitJumpInsn(GOTO, afterIf);

    mv.visitMaxs(3, 1);
    mv.visitEnd();
    cw.visitEnd();

    return cw.toByteArray();
  }

  /**
   * Empty local or stack list used by the hand-written frames; as a static final it is set during
   * class initialization, before any probe is built.
   */
  private static final Object[] NO_ARGS = new Object[0];

  /**
   * Create a class that may fail verification:
   * <pre>
   * public class SuperInitInBranch extends ArrayList {
   *   public SuperInitInBranch() {
   *     try {
   *       super();
   *     } catch (Throwable t) {
   *       throw t;
   *     }
   *   }
   * }
   * </pre>
   */
  private static byte[] buildTryCatchClass(String probeName) {
    ClassWriter cw = new ClassWriter(0);
    cw.visit(V1_7, ACC_PUBLIC | ACC_SYNTHETIC, probeName, null, "java/util/ArrayList", null);

    Label beginTry = new Label();
    Label endTry = new Label();
    Label catchTry = new Label();

    MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
    mv.visitCode();
    // A null type makes the handler catch every throwable, and the range covers the super() call
    // between beginTry and endTry.
    mv.visitTryCatchBlock(beginTry, endTry, catchTry, null);
    mv.visitFrame(Opcodes.F_NEW, 1, new Object[]{UNINITIALIZED_THIS}, 0, NO_ARGS);
    mv.visitLabel(beginTry);
    mv.visitVarInsn(ALOAD, 0);
    mv.visitMethodInsn(INVOKESPECIAL, "java/util/ArrayList", "<init>", "()V", false);
    mv.visitLabel(endTry);
    mv.visitInsn(RETURN);
    mv.visitLabel(catchTry);
    // At the handler, local 0 is TOP because this may or may not be initialized when the exception
    // is thrown. The stack holds only the Throwable, which ATHROW rethrows.
    mv.visitFrame(Opcodes.F_NEW, 1, new Object[]{TOP}, 1, new Object[]{Type.getInternalName(Throwable.class)});
    mv.visitInsn(Opcodes.ATHROW);

    mv.visitMaxs(3, 1);
    mv.visitEnd();
    cw.visitEnd();
    return cw.toByteArray();
  }

  private static boolean canLoadNioPath() {
    try {
      // A null loader means the bootstrap loader, and false skips static initialization; any
      // failure counts as not loadable.
      Class.forName("java.nio.file.Path", false, null);
      return true;
    } catch(Throwable t) {
      return false;
    }
  }
}
