/*
 * JVM class-load transformer. For each class outside the internal filter, it runs the processors
 * registered under the class's slash-form name and then every global processor, passing each one's
 * bytes to the next. It returns null unless some processor returned bytes, and the JVM reads null
 * as unchanged. Registration is synchronized and stored in concurrent collections so classes can
 * load on other threads while processors are added; the whole pass runs inside
 * Privileged.callChecked.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.collect.Lists;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.CbpInstrumentor;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLogger;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLoggerImpl;
import com.talnolio.xrebel.sdk.util.Rethrower;
import com.talnolio.xrebel.util.filters.ClassNameFilter;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Dispatches class file transform events to selected delegate CBP instances.
 *
 */
class TransformDispatcher implements ClassFileTransformer {
  private static final Logger log = LoggerFactory.getLogger("Transforms");
  private static final ConsoleLogger consoleLogger = ConsoleLoggerImpl.getInstance();

  private final Map<String, List<CbpInstrumentor>> processorsByClassName = new ConcurrentHashMap<String, List<CbpInstrumentor>>(128);
  private final List<CbpInstrumentor> globalProcessors = new CopyOnWriteArrayList<CbpInstrumentor>();
  private final ClassDumper classDumper;
  /**
   * Matches internal packages plus the ClassCircularityError pattern. Matching classes are never
   * transformed, and the same filter decides which caught LinkageErrors are rethrown.
   */
  private final ClassNameFilter internalFilter = ClassNameFilter.combine(
      ClassNameFilter.ztInternalPackages,
      Lists.newArrayList(new String[]{"java.lang.ClassCircularityError*"}));

  TransformDispatcher(ClassDumper classDumper) {
    this.classDumper = classDumper;
  }

  public synchronized void addProcessor(String cls, CbpInstrumentor proc) {
    cls = cls.replace('.', '/');
    // Synchronized get-then-put, so two adds for the same name cannot create two separate lists.
    List<CbpInstrumentor> instrumentors = processorsByClassName.get(cls);
    if (null == instrumentors) {
      instrumentors = new CopyOnWriteArrayList<CbpInstrumentor>();
      processorsByClassName.put(cls, instrumentors);
    }
    instrumentors.add(proc);
  }

  public synchronized void addGlobalProcessor(CbpInstrumentor proc) {
    globalProcessors.add(proc);
  }

  @Override
  public byte[] transform(final ClassLoader loader, final String className, final Class<?> classBeingRedefined,
      final ProtectionDomain protectionDomain, final byte[] classFileBuffer) throws IllegalClassFormatException {
    // Filtered names return before any processor or privileged call runs. A null name skips this
    // check and the per-name lookup but still reaches the global processors.
    if (className != null && internalFilter.matches(className)) {
      return null;
    }

    return Privileged.callChecked(new ThrowingCallable<byte[], IllegalClassFormatException>() {
      @Override
      public byte[] call() throws IllegalClassFormatException {
        byte[] data = classFileBuffer;
        // Example: per-name p1 returns B1, global g1 returns null and g2 returns B2. g1 and g2
        // both see B1, and the result is B2. If every processor returns null, null is returned
        // rather than the original buffer.
        boolean modified = false;

        if (className != null) {
          List<CbpInstrumentor> processors = processorsByClassName.get(className);
          if (null != processors) {
            for (CbpInstrumentor processor : processors) {
              byte[] newData = runProcessor(loader, className, data, processor);
              if (null != newData) {
                modified = true;
                data = newData;
              }
            }
          }
        }

        for (CbpInstrumentor processor : globalProcessors) {
          byte[] newData = runProcessor(loader, className, data, processor);
          if (null != newData) {
            modified = true;
            data = newData;
          }
        }

        if (modified) {
          return data;
        }
        return null; // not modified
      }});
  }

  /**
   * Any Throwable is contained so one failing processor does not stop the others; its null return
   * keeps the previous bytes in the chain.
   */
  private byte[] runProcessor(ClassLoader loader, String className, byte[] data, CbpInstrumentor processor) {
    try {
      byte[] newData = processor.process(loader, className, data);
      if (null != newData) {
        log.debug("Class '" + className + "' processed by '" + processor + "'.");
        classDumper.dumpClass(className, newData);
      }
      return newData;
    } catch (Throwable e) {
      // re-throw system errors to the JVM
      if (e instanceof LinkageError && internalFilter.matches(e.getClass().getName()) || e instanceof ClassCircularityError) {
        Rethrower.rethrow(e);
      }
      // Reporting is itself guarded, so a failure while displaying the error cannot escape
      // transform.
      try {
        String errMsg = "Class '" + className + "' could not be processed by '" + processor + "'";
        // try to show this exception the user can see it
        consoleLogger.showError(errMsg, e);
      } catch (Throwable e2) {
        // couldn't display
      }
      return null;
    }
  }
}
