package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.apache.commons.io.IOUtils;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.ClassReader;
import com.talnolio.xrebel.cbp.CbpInstrumentor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The core processor, run for every class after the per-class ones. Processors added by name for
 * exactly one class (ProcessorRegistry redefine processors) run on that class; processors added
 * for a type run on every class that extends or implements it, directly or further down. Classes
 * named to the AbstractMethodIndexFactory have their methods recorded first.
 */
class ClassBytecodeTransformer implements CbpInstrumentor {

  private static final String[] NONE = new String[0];

  private final ProcessorRegistry registry;
  private final AbstractMethodIndexFactory methodIndex;

  /**
   * Direct supertypes by internal name (superclass first, then interfaces), learned from the
   * classes this processor sees and from class files read for classes loaded before the agent.
   */
  private final Map<String, String[]> supertypes = new ConcurrentHashMap<String, String[]>();

  ClassBytecodeTransformer(ProcessorRegistry registry, AbstractMethodIndexFactory methodIndex) {
    this.registry = registry;
    this.methodIndex = methodIndex;
  }

  @Override
  public byte[] process(ClassLoader loader, String className, byte[] bytes) {
    if (className == null) {
      return null;
    }
    String name = className.replace('.', '/');
    ClassReader reader = new ClassReader(bytes);
    supertypes.put(name, directSupertypes(reader));
    methodIndex.index(loader, reader);

    byte[] data = bytes;
    boolean modified = false;
    if (registry.hasRedefineProcessors(name)) {
      for (CbpInstrumentor processor : registry.getRedefineProcessors(name)) {
        byte[] newData = processor.process(loader, className, data);
        if (newData != null) {
          modified = true;
          data = newData;
        }
      }
    }
    if (!registry.processors.isEmpty()) {
      for (String type : allSupertypes(loader, name)) {
        List<CbpInstrumentor> processors = registry.getProcessors(type);
        if (processors == null) {
          continue;
        }
        for (CbpInstrumentor processor : processors) {
          byte[] newData = processor.process(loader, className, data);
          if (newData != null) {
            modified = true;
            data = newData;
          }
        }
      }
    }
    return modified ? data : null;
  }

  /**
   * Every supertype of the class, nearest first, without the class itself.
   */
  private Set<String> allSupertypes(ClassLoader loader, String name) {
    Set<String> result = new LinkedHashSet<String>();
    Deque<String> pending = new ArrayDeque<String>();
    for (String type : supertypesOf(loader, name)) {
      pending.add(type);
    }
    while (!pending.isEmpty()) {
      String type = pending.poll();
      if (result.add(type)) {
        for (String next : supertypesOf(loader, type)) {
          pending.add(next);
        }
      }
    }
    return result;
  }

  private String[] supertypesOf(ClassLoader loader, String name) {
    String[] known = supertypes.get(name);
    if (known != null) {
      return known;
    }
    // A class not seen yet (loaded before the agent, or not loaded yet) is read as a resource
    // through the same loader; one that cannot be read counts as having no supertypes.
    String[] found = NONE;
    String path = name + ".class";
    InputStream in = loader == null ? ClassLoader.getSystemResourceAsStream(path) : loader.getResourceAsStream(path);
    if (in != null) {
      try {
        ClassReader reader = new ClassReader(IOUtils.toByteArray(in));
        found = directSupertypes(reader);
        methodIndex.index(loader, reader);
      } catch (IOException e) {
        // treated as a class without supertypes
      } finally {
        IOUtils.closeQuietly(in);
      }
    }
    supertypes.put(name, found);
    return found;
  }

  private static String[] directSupertypes(ClassReader reader) {
    String superName = reader.getSuperName();
    String[] interfaces = reader.getInterfaces();
    if (superName == null) {
      return interfaces;
    }
    String[] result = new String[interfaces.length + 1];
    result[0] = superName;
    System.arraycopy(interfaces, 0, result, 1, interfaces.length);
    return result;
  }
}
