/*
 * Runs AgentState.transform on the compiled bytes of the nested Sample class and checks the output
 * in two ways. It first scans the rewritten bytecode for the constant loaded just before each call
 * to TraceLog.push and looks that id up in MethodInfoRegistry. It then defines the rewritten class
 * in its own class loader and calls its methods by reflection. A second test passes a filter that
 * rejects every class and expects null.
 */
package com.talnolio.xhub.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talnolio.xhub.agent.bundled.org.apache.commons.io.IOUtils;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.ClassReader;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.ClassVisitor;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.Opcodes;
import com.talnolio.xrebel.conf.InMemoryConfiguration;
import com.talnolio.xrebel.conf.PropertySourceReader;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.sdk.traces.CallTraceNode;
import com.talnolio.xrebel.sdk.traces.TracingFilter;
import com.talnolio.xrebel.traces.MethodInfoRegistry;
import com.talnolio.xrebel.traces.TracesConfiguration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import org.junit.Test;

/**
 * The tracing transformer: the rewritten class still verifies and behaves the same, each
 * non-trivial method passes its registered id to TraceLog.push and pop, trivial ones are left
 * alone.
 */
public class AgentStateTest {

  /**
   * Covers a getter, a loop that calls a private method, a catch that wraps and rethrows, and long
   * and double parameters that each take two local slots.
   */
  public static class Sample {
    private int value;

    public int getValue() {
      return value;
    }

    /**
     * sum(4) adds twice(0..3) = 0 + 2 + 4 + 6, which gives the asserted 12.
     */
    public int sum(int n) {
      int s = 0;
      for (int i = 0; i < n; i++) {
        s += twice(i);
      }
      return s;
    }

    private int twice(int i) {
      return Math.multiplyExact(i, 2);
    }

    /**
     * parse("x") throws NumberFormatException, which is wrapped in IllegalStateException; the test
     * checks that this cause chain survives the rewrite.
     */
    public String parse(String text) {
      try {
        return Integer.valueOf(text).toString();
      } catch (NumberFormatException e) {
        throw new IllegalStateException(text, e);
      }
    }

    /**
     * wide(5, 2.5): b is above 1, so r becomes 5 + (long) 2.5 = 7.
     */
    public long wide(long a, double b) {
      long r = a;
      if (b > 1) {
        r += (long) b;
      }
      return Long.valueOf(r);
    }
  }

  /**
   * Internal name with slashes; it serves both as the resource path of the class file and as the
   * class name passed to transform.
   */
  private static final String NAME = Sample.class.getName().replace('.', '/');

  /**
   * Built from empty properties, so the transformer runs with its defaults, which the check that
   * constructors are untraced relies on.
   */
  private final TracesConfiguration config = new TracesConfiguration(new PropertySourceReader(new InMemoryConfiguration(new Properties())));

  /**
   * Passes null for the class being redefined and for the protection domain, as for a class loaded
   * the first time.
   */
  private byte[] transform(TracingFilter filter) throws Exception {
    byte[] bytes = IOUtils.toByteArray(AgentStateTest.class.getResourceAsStream("/" + NAME + ".class"));
    return new AgentState(config, filter).transform(getClass().getClassLoader(), NAME, null, null, bytes);
  }

  @Test
  public void tracedMethodsPassTheirRegisteredIdAndStillWork() throws Exception {
    byte[] traced = transform(new TracingFilter() {
      @Override
      public boolean isTracedClass(String name) {
        return true;
      }
    });
    assertNotNull(traced);

    // Maps each method name to the constant of the last ldc before its TraceLog.push call; a
    // constant that is not a Long fails the cast.
    final Map<String, Long> pushed = new HashMap<String, Long>();
    new ClassReader(traced).accept(new ClassVisitor(Opcodes.ASM9) {
      @Override
      public MethodVisitor visitMethod(int access, final String name, String desc, String signature, String[] exceptions) {
        return new MethodVisitor(Opcodes.ASM9) {
          Object constant;

          @Override
          public void visitLdcInsn(Object value) {
            constant = value;
          }

          @Override
          public void visitMethodInsn(int opcode, String owner, String method, String d, boolean itf) {
            // Matches TraceLog in any package.
            if (method.equals("push") && owner.endsWith("/TraceLog")) {
              pushed.put(name, (Long) constant);
            }
          }
        };
      }
    }, 0);

    assertFalse("a getter is not traced", pushed.containsKey("getValue"));
    assertFalse("constructors are not traced by default", pushed.containsKey("<init>"));
    for (String method : new String[] {"sum", "twice", "parse", "wide"}) {
      Long id = pushed.get(method);
      assertNotNull(method, id);
      MethodInfo info = MethodInfoRegistry.getInstance().get(id);
      assertEquals(method, info.methodName);
      assertEquals("AgentStateTest$Sample", info.className);
      assertEquals("com.talnolio.xhub.agent", info.packageName);
      assertEquals("AgentStateTest.java", info.sourceFile);
      // The id's low LINE_BITS bits, taken with the mask (1 << LINE_BITS) - 1, must be non-zero
      // for every traced method.
      assertTrue(method, (id & ((1 << CallTraceNode.LINE_BITS) - 1)) > 0);
    }

    // The rewritten bytes get their own loader, so the result is a class distinct from Sample and
    // the calls below run the traced code.
    Class<?> sample = new SingleClassLoader(traced).loadClass(Sample.class.getName());
    assertTrue(sample != Sample.class);
    Object instance = sample.newInstance();
    assertEquals(12, call(instance, "sum", 4));
    assertEquals("42", call(instance, "parse", "42"));
    assertEquals(7L, call(instance, "wide", 5L, 2.5d));
    // Reflection wraps the thrown exception in InvocationTargetException, so the exception parse
    // threw is its cause.
    try {
      call(instance, "parse", "x");
      fail();
    } catch (InvocationTargetException e) {
      assertTrue(e.getCause() instanceof IllegalStateException);
      assertTrue(e.getCause().getCause() instanceof NumberFormatException);
    }
  }

  @Test
  public void classesTheFilterRejectsAreLeftAsTheyAre() throws Exception {
    // Null is how a ClassFileTransformer reports that the class is unchanged.
    assertNull(transform(new TracingFilter() {
      @Override
      public boolean isTracedClass(String name) {
        return false;
      }
    }));
  }

  /**
   * Invokes the first public method with the given name; the Sample method names are unique, and
   * reflection unboxes boxed arguments such as 4.
   */
  private static Object call(Object target, String name, Object... args) throws Exception {
    for (Method m : target.getClass().getMethods()) {
      if (m.getName().equals(name)) {
        return m.invoke(target, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** Defines the sample class from the given bytes, everything else comes from the parent. */
  private static class SingleClassLoader extends ClassLoader {
    private final byte[] bytes;

    SingleClassLoader(byte[] bytes) {
      super(AgentStateTest.class.getClassLoader());
      this.bytes = bytes;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      // Only Sample is defined from the bytes; every other name, including the classes Sample
      // uses, comes from the parent. The lock and findLoadedClass hand back the same class on a
      // second request instead of defining it twice.
      if (name.equals(Sample.class.getName())) {
        synchronized (getClassLoadingLock(name)) {
          Class<?> c = findLoadedClass(name);
          return c != null ? c : defineClass(name, bytes, 0, bytes.length);
        }
      }
      return super.loadClass(name, resolve);
    }
  }
}
