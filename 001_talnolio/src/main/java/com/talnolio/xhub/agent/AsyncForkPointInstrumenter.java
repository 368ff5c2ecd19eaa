/*
 * Rewrites classes with ASM so that each instance carries an AsyncConnectionPoint fork point and
 * chosen methods run inside an async scope opened from it. The processor passes each class to
 * ForkPointVisitorFactory, whose per-class visitor rejects interfaces and blacklisted names,
 * records the class and source file names, and wraps methods as they are visited. Every non-bridge
 * constructor gets code that fills the __xr__forkPoint field on normal exit. Non-bridge methods
 * accepted by the MethodMatcher call AsyncSinks.startAsync on entry and stopAsync on every exit,
 * normal or thrown. visitEnd appends the field unless the class already declares it, because the
 * injected GETFIELD and PUTFIELD instructions need it to exist.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.collect.Lists;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.ClassVisitor;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.FieldVisitor;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.Label;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.Opcodes;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.Type;
import com.talnolio.xrebel.async.AsyncConnectionPoint;
import com.talnolio.xrebel.async.AsyncContext;
import com.talnolio.xrebel.async.sdk.AsyncSinks;
import com.talnolio.xrebel.async.sdk.ExceptionHelper;
import com.talnolio.xrebel.traces.RootMethodInfo;
import com.talnolio.xrebel.util.cbp.InstrumentationConstants;
import com.talnolio.xrebel.util.cbp.asm.AbstractMethodBoundariesAwareVisitor;
import com.talnolio.xrebel.util.cbp.asm.AsmClassBytecodeProcessor;
import com.talnolio.xrebel.util.cbp.asm.DoNotTransform;
import com.talnolio.xrebel.util.filters.ClassNameFilter;

public class AsyncForkPointInstrumenter extends AsmClassBytecodeProcessor<AsyncForkPointInstrumenter.ForkPointVisitorFactory> implements Opcodes, InstrumentationConstants {
  /**
   * Internal slash-separated names of the runtime helper classes, the form ASM expects in owner
   * and descriptor strings; for example a class a.b.C becomes a/b/C.
   */
  private static final String asyncSinksType = Type.getInternalName(AsyncSinks.class);
  private static final String asyncConnectionPointType = Type.getInternalName(AsyncConnectionPoint.class);
  private static final String asyncContextType = Type.getInternalName(AsyncContext.class);
  private static final String rootMethodInfoType = Type.getInternalName(RootMethodInfo.class);
  private static final String exceptionHelperType = Type.getInternalName(ExceptionHelper.class);

  /**
   * Names that match the combined internal-package filter or any of these patterns are refused by
   * checkNotBlacklisted, apart from the LambdaForm case allowed there.
   */
  private static final ClassNameFilter blacklistFilter = ClassNameFilter.combine(
    ClassNameFilter.ztInternalPackages,
    Lists.newArrayList(
      "java.*",
      "javax.*",
      "sun.*",
      "org.apache.*",
      "org.eclipse.osgi.container.ModuleWiring$LoaderInitializer",
      "com.talnolio.xhub.agent.bundled.org.bouncycastle.*"
    )
  );

  public AsyncForkPointInstrumenter(MethodMatcher methodFilter) {
    super(new ForkPointVisitorFactory(methodFilter));
  }

  /**
   * Holds the method matcher shared by all classes and builds a fresh visitor for each class, so
   * the visitor's fields are per-class state.
   */
  protected static class ForkPointVisitorFactory implements ClassVisitorFactory {
    private final MethodMatcher methodFilter;

    ForkPointVisitorFactory(MethodMatcher methodFilter) {
      this.methodFilter = methodFilter;
    }

    /**
     * Throwing DoNotTransform abandons instrumentation of the whole class. A name under
     * java/lang/invoke/LambdaForm is let through when the className handed to make is null, even
     * if it would match the blacklist.
     */
    private void checkNotBlacklisted(String name, String className) {
      if (className == null && name.startsWith("java/lang/invoke/LambdaForm")) {
        return;
      }
      if (blacklistFilter.matches(name)) {
        throw new DoNotTransform("Skipping blacklisted class " + name);
      }
    }

    @Override
    public ClassVisitor make(ClassVisitor visitor, final String className) {
      // ASM calls visit and visitSource before any visitMethod, so the names stored there are
      // already set when the method wrappers emit code that uses them.
      return new ClassVisitor(ASM7, visitor) {
        private final String forkPointDesc = "L" + asyncConnectionPointType + ";";

        // Set when the class already declares a field with the injected name, so visitEnd does not
        // add a duplicate.
        private boolean hasForkPointField;
        private String internalClassName;
        private String sourceFileName;

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
          // Interfaces are refused before the blacklist is checked, and DoNotTransform stops the
          // whole class.
          if ((access & ACC_INTERFACE) == ACC_INTERFACE) {
            throw new DoNotTransform("Skipping interface " + name);
          }

          checkNotBlacklisted(name, className);
          // Recorded before delegating, because the wrappers use it as the owner of the injected
          // field instructions and to build the dotted class name.
          internalClassName = name;
          super.visit(version, access, name, signature, superName, interfaces);
        }

        @Override
        public void visitSource(String file, String debug) {
          super.visitSource(file, debug);
          // Stays null when the class has no SourceFile attribute; it is only read later, once
          // method code is being visited.
          sourceFileName = file;
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
          // The downstream visitor is created first. A null result means the method is dropped, so
          // there is nothing to wrap.
          MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
          if (methodVisitor != null) {
            methodVisitor = wrapMethod(access, name, desc, methodVisitor);
          }
          return methodVisitor;
        }

        private MethodVisitor wrapMethod(int access, String name, String desc, MethodVisitor mv) {
          MethodVisitor result = mv;

          // Bridge methods are never wrapped, not even when their name matches or they are
          // constructors.
          if ((access & ACC_BRIDGE) == ACC_BRIDGE) {
            return result;
          }

          // Every other constructor is wrapped regardless of the matcher, so every instance gets a
          // fork point. Ordinary methods need a match on name plus descriptor.
          if ("<init>".equals(name)) {
            result = wrapConstructor(access, desc, result);
          } else if (methodFilter.matches(name, desc)) {
            result = wrapWithAsyncScope(access, name, desc, result);
          }
          return result;
        }

        /*
         * if (__xr__forkPoint == null) {
         *   __xr__forkPoint = AsyncSinks.createForkPoint(className);
         * }
         */
        private AbstractMethodBoundariesAwareVisitor wrapConstructor(int access, String desc, MethodVisitor visitor) {
          // The check is injected at each constructor exit, after the super call and the field
          // initialisers have run. The null test keeps a fork point that is already set, for
          // example by a this(...) constructor that ran its own exit code first.
          return new AbstractMethodBoundariesAwareVisitor(visitor, access, desc) {
            @Override
            protected void onMethodExit(int opcode) {
              // Do not instrument constructor which ends with exception
              if (opcode == ATHROW) {
                return;
              }

              // Load field and check
              mv.visitVarInsn(ALOAD, 0);
              mv.visitFieldInsn(GETFIELD, internalClassName, "__xr__forkPoint", forkPointDesc);
              Label end = new Label();
              mv.visitJumpInsn(IFNONNULL, end);

              // Assign a new fork point
              mv.visitVarInsn(ALOAD, 0);
              // Pushes the dotted class name as createForkPoint's String argument; for example the
              // internal name a/b/Foo becomes a.b.Foo.
              mv.visitLdcInsn(Type.getObjectType(internalClassName).getClassName());
              mv.visitMethodInsn(INVOKESTATIC, asyncSinksType, "createForkPoint", "(Ljava/lang/String;)L" + asyncConnectionPointType + ";", false);
              mv.visitFieldInsn(PUTFIELD, internalClassName, "__xr__forkPoint", forkPointDesc);

              mv.visitLabel(end);
            }

            @Override
            public void visitMaxs(int maxStack, int maxLocals) {
              // The injected code holds at most two values at once (this with the name string,
              // then this with the returned fork point), so adding 4 leaves headroom.
              super.visitMaxs(maxStack + 4, maxLocals + 2);
            }
          };
        }

        /*
         * AsyncContext context = AsyncSinks.startAsync(__xr__forkPoint, new RootMethodInfo("$className.$name", $sourceFile));
         * try {
         *   // original method body
         * } catch (Throwable t) {
         *   ExceptionHelper.registerException(t); // only emitted for methods named "run"
         *   AsyncSinks.stopAsync(context);
         *   throw t;
         * }
         * AsyncSinks.stopAsync(context) is also emitted before every normal return.
         */
        private AbstractMethodBoundariesAwareVisitor wrapWithAsyncScope(final int access, final String name, String desc, MethodVisitor visitor) {
          return new AbstractMethodBoundariesAwareVisitor(visitor, access, desc) {
            private Label endLabel = new Label();
            // Allocated in onMethodEnter. It first holds the fork point and is then overwritten
            // with the AsyncContext returned by startAsync, which emitStopAsync reloads at every
            // exit.
            private int asyncLocal;

            @Override
            protected void onMethodEnter() {
              // load the fork point and initialize local variable slot
              mv.visitVarInsn(ALOAD, 0);
              mv.visitFieldInsn(GETFIELD, internalClassName, "__xr__forkPoint", forkPointDesc);
              asyncLocal = newLocal(Type.getObjectType(asyncConnectionPointType));
              mv.visitVarInsn(ASTORE, asyncLocal);

              // load the fork point as the first argument for method startAsync
              mv.visitVarInsn(ALOAD, asyncLocal);

              // Create an instance of RootMethodInfo, and dup() reference to stack
              mv.visitTypeInsn(NEW, rootMethodInfoType);
              // The constructor call consumes the duplicate and the two strings, leaving the
              // initialised RootMethodInfo above the fork point as startAsync's two arguments.
              mv.visitInsn(DUP);
              // The root name is the dotted class name plus the method name; for example
              // a/b/Worker and run give a.b.Worker.run.
              mv.visitLdcInsn(Type.getObjectType(internalClassName).getClassName() + '.' + name);
              // Prevent NPE in case sourceFileName is passed as null
              mv.visitLdcInsn(sourceFileName != null ? sourceFileName : "");
              // Call the (String, String) constructor
              mv.visitMethodInsn(INVOKESPECIAL, rootMethodInfoType, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V", false);

              mv.visitMethodInsn(INVOKESTATIC, asyncSinksType, "startAsync",
                "(L" + asyncConnectionPointType + ";L" + rootMethodInfoType + ";)L" + asyncContextType + ";", false);

              // Store in local variable slot returned value from the startAsync method
              mv.visitVarInsn(ASTORE, asyncLocal);

              // Mark the start of the try block
              mv.visitLabel(endLabel);
            }

            @Override
            protected void onMethodEnd() {
              // onMethodEnd runs after the original body, so this label both closes the protected
              // range that began at endLabel and starts the handler emitted right after it.
              Label normalExit = new Label();
              mv.visitLabel(normalExit);

              // Mark the end of the try block and beginning of the exception handler block
              mv.visitTryCatchBlock(endLabel, normalExit, normalExit, null);

              // On entry to the handler the stack holds only the caught Throwable. For methods
              // named run it is duplicated, so registerException consumes one copy and the other
              // stays for ATHROW.
              if ("run".equals(name)) {
                mv.visitInsn(DUP);
                mv.visitMethodInsn(INVOKESTATIC, exceptionHelperType, "registerException", "(Ljava/lang/Throwable;)V", false);
              }

              // Stop async
              emitStopAsync();
              // Rethrows the same Throwable after the scope is stopped, so callers see the
              // original exception.
              mv.visitInsn(ATHROW);
            }

            @Override
            protected void onMethodExit(int opcode) {
              // Explicit throws inside the body land in the catch-all handler, which already stops
              // the scope, so skipping ATHROW here avoids calling stopAsync twice.
              if (opcode != ATHROW) {
                emitStopAsync();
              }
            }

            private void emitStopAsync() {
              mv.visitVarInsn(ALOAD, asyncLocal);
              mv.visitMethodInsn(INVOKESTATIC, asyncSinksType, "stopAsync", "(L" + asyncContextType + ";)V", false);
            }

            @Override
            public void visitMaxs(int maxStack, int maxLocals) {
              // At its peak the injected code holds five values: the fork point, two
              // RootMethodInfo references and the two name strings, which is why 5 is added.
              super.visitMaxs(maxStack + 5, maxLocals + 2);
            }
          };
        }

        @Override
        public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
          // Only the name is compared, so an existing field of that name suppresses the added one
          // whatever its descriptor.
          if (name.equals("__xr__forkPoint")) {
            hasForkPointField = true;
          }
          return cv.visitField(access, name, desc, signature, value);
        }

        @Override
        public void visitEnd() {
          // Add the field to the class if it is not yet there
          if (!hasForkPointField) {
            // The added field is private and transient, so default Java serialization leaves it
            // out.
            FieldVisitor fv = cv.visitField(ACC_TRANSIENT | ACC_PRIVATE, "__xr__forkPoint", forkPointDesc, null, null);
            if (fv != null) {
              fv.visitEnd();
            }
          }
          cv.visitEnd();
        }
      };
    }
  }

  @Override
  public String toString() {
    // Shows the matcher through its own toString, for example anyOf([...]) or a prefix followed by
    // *.
    return getClass().getName() + "@" + ((ForkPointVisitorFactory) cvf).methodFilter;
  }
}
