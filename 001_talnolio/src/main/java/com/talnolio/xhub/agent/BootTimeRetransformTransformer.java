/*
 * Re-runs instrumentation when classes are redefined. For a class found in the map, its processors
 * rewrite the bytes in list order, and the result then passes through each chained transformer in
 * turn. Classes not in the map get null back, which tells the JVM to keep the bytes unchanged. So
 * do first-time loads, where no Class object exists yet.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.CbpInstrumentor;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class BootTimeRetransformTransformer implements ClassFileTransformer {

  /**
   * Keyed by Class object, which compares by identity, so a class with the same name from another
   * loader does not match. The constructor keeps the map and list as passed and does not copy
   * them.
   */
  private final Map<Class<?>, List<CbpInstrumentor>> processorsByClass;
  private final List<ClassFileTransformer> transformers;

  private static final Logger logger = LoggerFactory.getLogger("BootTimeRetransformTransformer");

  public BootTimeRetransformTransformer(Map<Class<?>, List<CbpInstrumentor>> processorsByClass,
      List<ClassFileTransformer> transformers) {
    this.processorsByClass = processorsByClass;
    this.transformers = transformers;
  }

  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
      ProtectionDomain protectionDomain, byte[] bytes) throws IllegalClassFormatException {
    if (classBeingRedefined != null) {
      Collection<CbpInstrumentor> processors = processorsByClass.get(classBeingRedefined);
      if (processors != null) {
        // Processors get the dotted class name and the class's own loader. The chained
        // transformers below get the slash-form className and the loader that the JVM passed in.
        byte[] result = transformWithProcessors(classBeingRedefined.getName(), classBeingRedefined
            .getClassLoader(), bytes, processors);
        for (ClassFileTransformer transformer : this.transformers) {
          // A null from a chained transformer means it left the class as it is.
          byte[] transformed = transformer.transform(loader, className, classBeingRedefined, protectionDomain,
              result);
          if (transformed != null) {
            result = transformed;
          }
        }

        // Never null once a class matched; if nothing changed it, this is the input array itself.
        return result;
      }
    }

    return null;
  }

  /**
   * Each processor sees the previous one's output, and a null keeps the current bytes. Example:
   * with processors A then B, if A returns null and B returns new bytes, B's bytes are the result
   * and only B is logged.
   */
  private static byte[] transformWithProcessors(String name, ClassLoader loader, byte[] bytes,
      Collection<CbpInstrumentor> processors) {
    byte[] result = bytes;
    for (CbpInstrumentor processor : processors) {
      byte[] transformed = processor.process(loader, name, result);
      if (transformed != null) {
        logger.debug("Class {} transformed by {}", name, processor);
        result = transformed;
      }
    }
    return result;
  }

}
