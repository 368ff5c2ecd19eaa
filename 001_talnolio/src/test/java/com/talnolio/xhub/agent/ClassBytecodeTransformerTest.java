/*
 * Feeds the class files of a nested subclass, its base class and Runnable through one
 * ClassBytecodeTransformer, then checks which classes each recording processor saw and what the
 * method cache learned. One processor is registered for the Runnable type and one for the base
 * class's name. The index wraps the same ClassMethodCache the assertion reads, so a name added to
 * the index has its methods recorded there. Sub is processed first, before its supertypes have
 * gone through the transformer.
 */
package com.talnolio.xhub.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnolio.xrebel.cbp.CbpInstrumentor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/**
 * Processors added for a type reach every class below it, also through supertypes loaded before
 * the agent; processors added for one class name reach only that class; the methods of a named
 * type are recorded for LoaderMethodInstrumenter.
 */
public class ClassBytecodeTransformerTest {

  /**
   * Base implements Runnable directly, so a Runnable processor must match it; Sub reaches Runnable
   * only through Base.
   */
  public static class Base implements Runnable {
    @Override
    public void run() {
    }
  }

  public static class Sub extends Base {
  }

  @Test
  public void typeProcessorsReachSubtypesAndNameProcessorsOnlyTheirClass() throws Exception {
    ProcessorRegistry registry = new ProcessorRegistry();
    ClassMethodCache methods = new ClassMethodCache();
    AbstractMethodIndexFactory index = new AbstractMethodIndexFactory(methods);
    ClassBytecodeTransformer transformer = new ClassBytecodeTransformer(registry, index);

    Recorder forRunnable = new Recorder();
    Recorder forBase = new Recorder();
    registry.addProcessor("java.lang.Runnable", forRunnable);
    // A processor added by class name is expected to see Base alone, not its subclass Sub.
    registry.addRedefineProcessor(Base.class.getName(), forBase);
    // Marks Runnable for the method index, so its declared methods land in the shared cache
    // checked in the last assertion.
    index.addName("java.lang.Runnable");

    ClassLoader loader = getClass().getClassLoader();
    // The order is subclass, then base, then interface.
    for (Class<?> c : new Class<?>[] {Sub.class, Base.class, Runnable.class}) {
      // Internal names use slashes, as the processors receive and record them.
      String name = c.getName().replace('.', '/');
      transformer.process(loader, name, bytesOf(c));
    }

    // Runnable itself is not reported, only its implementors, in the order they were processed.
    assertEquals(Arrays.asList(internal(Sub.class), internal(Base.class)), forRunnable.seen);
    assertEquals(Arrays.asList(internal(Base.class)), forBase.seen);
    // run is declared with descriptor ()V: no parameters and a void return.
    assertTrue(methods.findMethods(loader, "java/lang/Runnable").contains(new MethodSignature("run", "()V")));
  }

  private static String internal(Class<?> c) {
    return c.getName().replace('.', '/');
  }

  private static byte[] bytesOf(Class<?> c) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Reads the class file from the system class path, where the compiled test classes are
    // expected to be.
    try (InputStream in = ClassLoader.getSystemResourceAsStream(internal(c) + ".class")) {
      byte[] buf = new byte[4096];
      // Stops at end of stream, where read returns -1.
      for (int n; (n = in.read(buf)) > 0; ) {
        out.write(buf, 0, n);
      }
    }
    return out.toByteArray();
  }

  private static class Recorder implements CbpInstrumentor {
    final List<String> seen = new ArrayList<String>();

    @Override
    public byte[] process(ClassLoader loader, String className, byte[] bytes) {
      seen.add(className);
      // Returning null leaves the bytes unchanged, so the processor only records.
      return null;
    }
  }
}
