/*
 * Instruments classes for call tracing, returning null (class unchanged) whenever it does not
 * rewrite one. transform screens out missing input, classes the boot-time chain redefines and
 * boot-loader classes, then asks the filter. instrument reads each class twice: ClassScan first
 * runs the analysis and records the source file and first line numbers, then TracingAdapter
 * rewrites the methods that analysis leaves in through a ClassWriter seeded from the same reader.
 * The scan must finish first, because the adapter reads its results while rewriting. Every traced
 * method takes a new id from the shared counter and is registered under it before its code is
 * wrapped.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.objectweb.asm.ClassReader;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.ClassVisitor;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.ClassWriter;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.Label;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.ModuleVisitor;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.Opcodes;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.RecordComponentVisitor;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.Type;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.commons.AdviceAdapter;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.traces.CallTraceNode;
import com.talnolio.xrebel.sdk.traces.TraceContext;
import com.talnolio.xrebel.sdk.traces.TraceLog;
import com.talnolio.xrebel.sdk.traces.TracingFilter;
import com.talnolio.xrebel.sdk.traces.XRebelTracingFilter;
import com.talnolio.xrebel.traces.MethodInfoRegistry;
import com.talnolio.xrebel.traces.TracesConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The tracing transformer: wraps every method of the classes the tracing filter accepts in
 * TraceLog.push and TraceLog.pop (in a finally), and registers the method under the id it passes.
 * Methods the pre-scan finds trivial (no calls and no jumps, or plain equals/hashCode) are left
 * alone.
 */
public class AgentState implements ClassFileTransformer {

  private static final Logger log = LoggerFactory.getLogger("Trace");

  private static final String TRACE_LOG = Type.getInternalName(TraceLog.class);
  private static final String TRACE_CONTEXT = Type.getInternalName(TraceContext.class);
  /**
   * push takes the method id and returns the context; pop takes the same id and that context.
   * These descriptors must match TraceLog's static methods exactly, or the rewritten calls fail to
   * link when first run.
   */
  private static final String PUSH_DESC = "(J)L" + TRACE_CONTEXT + ";";
  private static final String POP_DESC = "(JL" + TRACE_CONTEXT + ";)V";

  /**
   * Compared only with a class's direct superclass and direct interfaces (see isCollection), so a
   * class extending a subclass of ArrayList is not caught by this set.
   */
  private static final Set<String> COLLECTION_TYPES = new HashSet<String>(Arrays.asList(
      "java/util/Collection", "java/util/List", "java/util/Set", "java/util/Map", "java/util/Queue",
      "java/util/Deque", "java/util/Iterator", "java/util/ListIterator", "java/util/Enumeration",
      "java/util/AbstractCollection", "java/util/AbstractList", "java/util/AbstractSet",
      "java/util/AbstractMap", "java/util/AbstractQueue", "java/util/ArrayList", "java/util/HashMap",
      "java/util/HashSet", "java/util/LinkedHashMap", "java/util/LinkedList", "java/util/TreeMap"));

  /** Running number of the traced methods; shared by every instance. */
  private static final AtomicLong methodIds = new AtomicLong();

  private final TracesConfiguration config;
  private final TracingFilter filter;
  /**
   * Classes whose retransformation the boot-time transformer chain handles; null when there is
   * none.
   */
  private final Set<Class<?>> bootTimeClasses;

  public AgentState(TracesConfiguration config, TracingFilter filter, Set<Class<?>> bootTimeClasses) {
    this.config = config;
    this.filter = filter;
    this.bootTimeClasses = bootTimeClasses;
  }

  public AgentState(TracesConfiguration config, TracingFilter filter) {
    this(config, filter, null);
  }

  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                          ProtectionDomain protectionDomain, byte[] bytes) {
    // Returning null leaves the class as loaded; without a name or bytes there is nothing to read
    // or filter.
    if (className == null || bytes == null) {
      return null;
    }
    // Redefinitions of classes in the boot-time set are left entirely to that chain.
    if (classBeingRedefined != null && bootTimeClasses != null && bootTimeClasses.contains(classBeingRedefined)) {
      return null;
    }
    // JDK classes can call TraceLog only when the agent is on the boot class path
    if (loader == null && TraceLog.class.getClassLoader() != null) {
      return null;
    }
    // Any Throwable from reading, rewriting or dumping is logged at debug level and the class
    // loads unchanged.
    try {
      byte[] result = filter.isTracedClass(className) ? instrument(className, bytes) : null;
      // Dumps the rewritten bytes of traced classes, and with dumpBytecodeAll also the untouched
      // bytes of all other classes reaching this point.
      if (config.dumpBytecode && (result != null || config.dumpBytecodeAll)) {
        dump(className, result != null ? result : bytes);
      }
      return result;
    } catch (Throwable e) {
      log.debug("Failed to trace {}: {}", className, e.toString());
      return null;
    }
  }

  private byte[] instrument(String className, byte[] bytes) {
    ClassReader reader = new ClassReader(bytes);
    // Interfaces, annotations and module descriptors are skipped whole, default methods included.
    if ((reader.getAccess() & (Opcodes.ACC_INTERFACE | Opcodes.ACC_ANNOTATION | Opcodes.ACC_MODULE)) != 0) {
      return null;
    }
    if (config.ignoreCollections && isCollection(reader)) {
      return null;
    }

    // The scan skips frames because it only analyses; the rewrite below expands them because
    // newLocal in AdviceAdapter renumbers locals and needs expanded frames.
    ClassScan scan = new ClassScan(config.printAnalysis);
    reader.accept(scan, ClassReader.SKIP_FRAMES);

    // Keyed by dotted name; when a set exists it alone decides which methods are traced, ahead of
    // the scan results (see isTracedMethod).
    Set<String> onlyMethods = XRebelTracingFilter.blacklistExcludedMethods.get(className.replace('/', '.'));
    // Seeding the writer with the reader lets unchanged methods be copied as they are;
    // COMPUTE_MAXS recomputes stack and local sizes but not frames, so the handler frame is
    // written by hand.
    ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
    // Bytes 6 and 7 of a class file hold its major version; 50 is the first with stack map frames,
    // so e.g. a class of major version 52 gets frames and one of 49 does not.
    TracingAdapter adapter = new TracingAdapter(writer, className, scan, onlyMethods, reader.readShort(6) >= 50);
    reader.accept(adapter, ClassReader.EXPAND_FRAMES);
    // With no method wrapped, null keeps the original bytes rather than a rewritten copy.
    return adapter.traced > 0 ? writer.toByteArray() : null;
  }

  private static boolean isCollection(ClassReader reader) {
    if (COLLECTION_TYPES.contains(reader.getSuperName())) {
      return true;
    }
    for (String itf : reader.getInterfaces()) {
      if (COLLECTION_TYPES.contains(itf)) {
        return true;
      }
    }
    return false;
  }

  private void dump(String className, byte[] bytes) {
    // Slashes in the internal name become package directories, e.g. "a/b/C" is written to
    // <dir>/a/b/C.class under dumpBytecodePath or else the temp directory.
    File file = new File(config.dumpBytecodePath != null ? config.dumpBytecodePath : System.getProperty("java.io.tmpdir"), className + ".class");
    try {
      // The result of mkdirs is not checked; a directory that could not be made shows up when the
      // stream is opened and is logged below.
      file.getParentFile().mkdirs();
      OutputStream out = new FileOutputStream(file);
      try {
        out.write(bytes);
      } finally {
        out.close();
      }
    } catch (Exception e) {
      log.debug("Failed to dump {}: {}", file, e.toString());
    }
  }

  /**
   * Runs the pre-scan chain of {@link TracingClassVisitor} and notes the source file and each
   * method's first line.
   */
  private static class ClassScan extends ClassVisitor {
    /**
     * Both maps are keyed by name plus descriptor, so overloads stay apart.
     */
    final Map<String, MethodResult> results = new HashMap<String, MethodResult>();
    final Map<String, Integer> firstLines = new HashMap<String, Integer>();
    String sourceFile;

    ClassScan(boolean printAnalysis) {
      super(Opcodes.ASM9);
      // Setting cv directly passes every event not overridden here on to TracingClassVisitor.
      cv = new TracingClassVisitor(printAnalysis, results);
    }

    @Override
    public void visitSource(String source, String debug) {
      sourceFile = source;
    }

    /**
     * Module, record component and permitted subclass events are dropped here, so the analysis
     * chain never sees them.
     */
    @Override
    public ModuleVisitor visitModule(String name, int access, String version) {
      return null;
    }

    @Override
    public RecordComponentVisitor visitRecordComponent(String name, String descriptor, String signature) {
      return null;
    }

    @Override
    public void visitPermittedSubclass(String permittedSubclass) {
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
      final String key = name + desc;
      // Wraps the chain's method visitor so the analysis still gets every instruction; only the
      // first line number entry visited per method is kept.
      return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, desc, signature, exceptions)) {
        @Override
        public void visitLineNumber(int line, Label start) {
          if (!firstLines.containsKey(key)) {
            firstLines.put(key, line);
          }
          super.visitLineNumber(line, start);
        }
      };
    }
  }

  private class TracingAdapter extends ClassVisitor {
    private final String className;
    private final ClassScan scan;
    private final Set<String> onlyMethods;
    private final boolean frames;
    private final String packageName;
    private final String simpleName;
    int traced;

    TracingAdapter(ClassVisitor cv, String className, ClassScan scan, Set<String> onlyMethods, boolean frames) {
      super(Opcodes.ASM9, cv);
      this.className = className;
      this.scan = scan;
      this.onlyMethods = onlyMethods;
      this.frames = frames;
      // "a/b/Foo" gives package "a.b" and name "Foo"; a class in the default package has no slash,
      // so lastIndexOf gives -1, the package is "" and the name is the whole string.
      int slash = className.lastIndexOf('/');
      this.packageName = slash < 0 ? "" : className.substring(0, slash).replace('/', '.');
      this.simpleName = className.substring(slash + 1);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
      // The writer's visitor is fetched first so methods that are not traced are copied unchanged;
      // null means the chain dropped the method.
      MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
      if (mv == null || !isTracedMethod(access, name, desc)) {
        return mv;
      }
      Integer line = scan.firstLines.get(name + desc);
      long id = (methodIds.incrementAndGet() << CallTraceNode.LINE_BITS)
          | (config.lineNumbers && line != null ? Math.min(line, (1 << CallTraceNode.LINE_BITS) - 1) : 0);
      // Registration happens while the class is still being rewritten, before any wrapped code can
      // call push with this id.
      MethodInfoRegistry.getInstance().register(id, packageName, simpleName, name, scan.sourceFile);
      traced++;
      return new TracingMethodAdapter(mv, access, name, desc, id, frames);
    }

    private boolean isTracedMethod(int access, String name, String desc) {
      // Abstract and native methods have no body to wrap; synthetic and bridge methods are skipped
      // too.
      if ((access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_SYNTHETIC | Opcodes.ACC_BRIDGE)) != 0) {
        return false;
      }
      // Static initializers are never traced; constructors only when constructors is TRUE, a null
      // setting counting as off.
      if ("<clinit>".equals(name) || ("<init>".equals(name) && !Boolean.TRUE.equals(config.constructors))) {
        return false;
      }
      if (onlyMethods != null) {
        // An entry may be a bare name, covering every overload, or name plus descriptor for one of
        // them.
        return onlyMethods.contains(name) || onlyMethods.contains(name + desc);
      }
      MethodResult result = scan.results.get(name + desc);
      // A method the scan did not record, or recorded without a match, is traced.
      return result == null || !result.isMatch();
    }
  }

  /**
   * push at the start (after the super constructor call in constructors), pop before each return
   * and, through a catch-all handler that rethrows, on every exception.
   */
  private static class TracingMethodAdapter extends AdviceAdapter {
    private final long id;
    private final boolean frames;
    private final Label start = new Label();
    /**
     * Stays -1 until onMethodEnter allocates the slot, which is how visitMaxs knows whether to add
     * the handler.
     */
    private int traceContext = -1;

    TracingMethodAdapter(MethodVisitor mv, int access, String name, String desc, long id, boolean frames) {
      super(Opcodes.ASM9, mv, access, name, desc);
      this.id = id;
      this.frames = frames;
    }

    @Override
    protected void onMethodEnter() {
      // AdviceAdapter calls this at the start of the body, and in constructors only after the
      // super or this call, since the object is not usable before it.
      traceContext = newLocal(Type.getObjectType(TRACE_CONTEXT));
      push(id);
      visitMethodInsn(INVOKESTATIC, TRACE_LOG, "push", PUSH_DESC, false);
      storeLocal(traceContext);
      // The protected range starts after the store, so an exception thrown by push itself skips
      // pop.
      visitLabel(start);
    }

    @Override
    protected void onMethodExit(int opcode) {
      // Throws are left to the catch-all handler, which pops; popping here as well would pop twice
      // for an explicit throw.
      if (opcode != ATHROW) {
        pop(traceContext);
      }
    }

    private void pop(int local) {
      push(id);
      loadLocal(local);
      visitMethodInsn(INVOKESTATIC, TRACE_LOG, "pop", POP_DESC, false);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
      // visitMaxs follows all code, so the handler appended here covers from start to the end of
      // the body, and a null type catches every Throwable.
      if (traceContext >= 0) {
        Label handler = new Label();
        visitTryCatchBlock(start, handler, handler, null);
        visitLabel(handler);
        // The frame goes straight to the next visitor because traceContext is already a final slot
        // number; e.g. slot 3 gives locals [TOP, TOP, TOP, TraceContext] with the Throwable alone
        // on the stack.
        if (frames) {
          Object[] locals = new Object[traceContext + 1];
          Arrays.fill(locals, Opcodes.TOP);
          locals[traceContext] = TRACE_CONTEXT;
          mv.visitFrame(Opcodes.F_NEW, locals.length, locals, 1, new Object[]{"java/lang/Throwable"});
        }
        // Pops the context and rethrows the same exception, so callers see the original failure.
        pop(traceContext);
        visitInsn(ATHROW);
      }
      super.visitMaxs(maxStack, maxLocals);
    }
  }
}
