/*
 * Central instrumentation service handed to modules at boot. It registers processors for classes
 * that have not loaded yet with a TransformDispatcher installed as a JVM transformer, and it
 * collects processors keyed by already-loaded Class objects to apply later. The constructor
 * installs the dispatcher, with a ClassBytecodeTransformer as its first global processor, and,
 * when the JVM supports retransformation, a second retransform-capable transformer that reads
 * processorsByClass and the boot-time transformer list. After modules register, retransformAll
 * retransforms each recorded class, or falls back to redefineAll, which runs the processors itself
 * through applyProcessor and calls redefineClasses. modifyClass does the same for a single class
 * immediately.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.JvmInfo;
import com.talnolio.xrebel.cbp.CbpInstrumentor;
import com.talnolio.xrebel.modules.DependentModuleStub;
import com.talnolio.xrebel.modules.ModuleLoaderImpl;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoreInstrumenter implements BoottimeServices {
  private final Logger log = LoggerFactory.getLogger("Bootstrap");

  private final Instrumentation instrumentation;
  private final ClassDumper classDumper;
  private final ModuleLoaderImpl moduleRegistry;
  private final TransformDispatcher transformer;
  private final ProcessorRegistry processorRegistry;
  private final AbstractMethodIndexFactory methodIndex;
  /**
   * Read once from Instrumentation in the constructor; it decides between the retransform path and
   * the redefine path in every method below.
   */
  private final boolean retransformSupported;

  /**
   * Exposed through isEnabled; it is set only around the redefineClasses call in redefineClass and
   * reset in that method's finally block.
   */
  private volatile boolean redefining = false; // true while a redefine is in progress

  /**
   * Classes waiting for the redefine fallback. Each list here is the same object stored in
   * processorsByClass, so a processor added later by addInstrumentationForClass is visible in both
   * maps. redefineAll clears this map.
   */
  private final Map<Class<?>, List<CbpInstrumentor>> pendingRedefines = new HashMap<Class<?>, List<CbpInstrumentor>>();
  /**
   * Public, and passed to BootTimeRetransformTransformer's constructor, which reads it during
   * retransformation. Both addInstrumentationForClass and modifyClass append to it.
   */
  public final Map<Class<?>, List<CbpInstrumentor>> processorsByClass = new HashMap<Class<?>, List<CbpInstrumentor>>();
  /**
   * Third-party transformers held here run only inside applyProcessor, on the redefine path and
   * before the internal processor; they are never registered with Instrumentation.
   */
  private final List<ClassFileTransformer> pendingTransformers = Collections.synchronizedList(new ArrayList<ClassFileTransformer>());
  /**
   * Boot-time transformers, passed to BootTimeRetransformTransformer's constructor and returned
   * unchanged by getTransformers.
   */
  private final List<ClassFileTransformer> transformers = Collections.synchronizedList(new ArrayList<ClassFileTransformer>());

  public CoreInstrumenter(Instrumentation instrumentation, ClassDumper classDumper, ModuleLoaderImpl moduleRegistry, AbstractMethodIndexFactory methodIndex) {
    this.instrumentation = instrumentation;
    this.classDumper = classDumper;
    this.moduleRegistry = moduleRegistry;
    this.retransformSupported = instrumentation.isRetransformClassesSupported();
    this.transformer = new TransformDispatcher(classDumper);
    this.processorRegistry = new ProcessorRegistry();
    this.methodIndex = methodIndex;
    // Register core instrumentor
    transformer.addGlobalProcessor(new ClassBytecodeTransformer(processorRegistry, methodIndex));

    // Register transformer now
    instrumentation.addTransformer(transformer);
    // Processors added by Class object run when their class is retransformed
    if (retransformSupported) {
      // The dispatcher was added without the retransform flag, so during retransformClasses the
      // JVM skips it and calls only retransform-capable transformers such as this one.
      instrumentation.addTransformer(new BootTimeRetransformTransformer(processorsByClass, transformers), true);
    }
  }

  @Override
  public void addTransformer(ClassFileTransformer transformer) {
    // Only queues the transformer for applyProcessor on the redefine path; nothing is registered
    // with the JVM here.
    pendingTransformers.add(transformer);
  }
  @Override
  public void addBootTimeTransformer(ClassFileTransformer transformer) {
    transformers.add(transformer);
  }
  @Override
  public List<ClassFileTransformer> getTransformers() {
    return transformers;
  }

  @Override
  public void registerRetransformer(ClassFileTransformer t) {
    // Passing the support flag lets the transformer take part in retransformation where the JVM
    // allows it; otherwise it sees only class loads.
    instrumentation.addTransformer(t, retransformSupported);
  }

  @Override
  public void addClassInstrumentation(String cls, CbpInstrumentor processor) {
    // Matched by name when the class loads; the dispatcher converts dotted names to slash form.
    transformer.addProcessor(cls, processor);
  }

  @Override
  public void addInstrumentation(CbpInstrumentor processor) {
    transformer.addGlobalProcessor(processor);
  }

  @Override
  public void registerModule(DependentModuleStub<?> mi) {
    moduleRegistry.registerModule(mi);
  }

  @Override
  public void addInstrumentationForNameArray(String[] names, CbpInstrumentor processor) {
    // Every name receives the same processor instance.
    for (String name : names) {
      transformer.addProcessor(name, processor);
    }
  }

  @Override
  public void addInstrumentationForClass(Class<?> clazz, CbpInstrumentor processor) {
    // Nothing is applied yet; the processor waits for retransformAll. For example, two calls for
    // String.class leave a single list [p1, p2] that is reachable from both maps.
    List<CbpInstrumentor> processors = pendingRedefines.get(clazz);
    if (null == processors) {
      processors = new ArrayList<CbpInstrumentor>(1);
      pendingRedefines.put(clazz, processors);
      processorsByClass.put(clazz, processors);
    }
    processors.add(processor);
  }

  @Override
  public void addInstrumentationForNames(CbpInstrumentor processor, String... names) {
    for (String name : names) {
      // These go to ProcessorRegistry, which ClassBytecodeTransformer received in the constructor,
      // not to the dispatcher's own name map.
      processorRegistry.addProcessor(name, processor);
    }
  }

  @Override
  public void addInstrumentationForName(String cls, CbpInstrumentor processor) {
    // Stored in the registry's separate redefine map, which is read through hasRedefineProcessors
    // and getRedefineProcessors.
    processorRegistry.addRedefineProcessor(cls, processor);
  }

  /**
   * Each class is retransformed in its own call, so a failure is logged and the loop moves on to
   * the next class. This path does not clear either map.
   */
  public void retransformAll() {
    if (retransformSupported) {
      for (Class<?> clazz : processorsByClass.keySet()) {
        try {
          if(instrumentation.isModifiableClass(clazz)){
            instrumentation.retransformClasses(clazz);
          }else{
            log.warn("Attempted to retransform unmodifiable class " + clazz.getName());
          }
        } catch (UnmodifiableClassException e) {
          // On the JVMs this flag covers, the warning points at the class-sharing option; on other
          // JVMs the same exception is logged as an error.
          if (JvmInfo.isIbmOrOpenJ9) {
            log.warn("Class {} is unmodifiable. Check that you are using -Xshareclasses:none",
                     clazz.getName(), e);
          } else {
            log.error("Failed to modify unmodifiable class during retransform: " + clazz.getName(), e);
          }
        } catch (UnsupportedOperationException e) {
          log.error("Failed to execute unsupported operation while retransfroming " + clazz.getName(), e);
        }
      }
    }
    else {
      log.error("Retransform not supported, falling back to redefine");
      redefineAll();
    }
  }

  private void redefineAll() {
    // Without redefine support the pending processors are discarded and never applied.
    if (!instrumentation.isRedefineClassesSupported()) {
      pendingRedefines.clear();
      return;
    }

    for (Map.Entry<Class<?>, List<CbpInstrumentor>> entry : pendingRedefines.entrySet()) {
      redefineClass(entry.getKey(), entry.getValue());
    }
    // Cleared after the loop, so each class is redefined at most once per call whatever the
    // outcome.
    pendingRedefines.clear();
  }

  /**
   * @return true if new bytecode was produced and the redefine step raised no error
   */
  private boolean redefineClass(Class<?> clazz, List<CbpInstrumentor> processors) {
    // Processors are chained. data starts null, so the first applyProcessor reads the class bytes,
    // each non-null result feeds the next processor, and a null result keeps the previous bytes.
    // Example: if p1 returns null and p2 returns B, the class is redefined with B; if every
    // processor returns null, no redefine happens and the method returns false.
    byte[] data = null;
    for (CbpInstrumentor processor : processors) {
      byte[] modified = applyProcessor(clazz, processor, data);
      if (null != modified) {
        data = modified;
      }
    }

    if (null != data) {
      log.debug("Redefining {}", clazz.getName());

      try {
        // Raised only for the redefine step so isEnabled reports true while it runs; the finally
        // block resets the flag on every path.
        redefining = true;
        if(instrumentation.isModifiableClass(clazz)) {
          instrumentation.redefineClasses(new ClassDefinition(clazz, data));
        }  else{
          log.warn("Attempted to redefine unmodifiable class " + clazz.getName());
        }
        return true;
      } catch (ClassNotFoundException e) {
        log.error("Class not found" + clazz.getName(), e);
      } catch (UnmodifiableClassException e) {
        log.error("Failed to modify unmodifiable class during redefine: " + clazz.getName(), e);
      } catch (UnsupportedOperationException e) {
        log.error("Failed to execute unsupported operation while redefining " + clazz.getName(), e);
      } finally {
        redefining = false;
      }
    }
    return false;
  }

  /**
   * @return true if class was successfully retransformed (or redefined, if retransform is not supported)
   */
  public boolean modifyClass(Class<?> clazz, CbpInstrumentor processor) {
    // Checked first so that unmodifiable classes are never recorded in processorsByClass.
    if (!instrumentation.isModifiableClass(clazz)) {
      log.warn("Attempted to modify unmodifiable class " + clazz.getName());
      return false;
    }

    // The processor is recorded before retransformClasses because the retransform-capable
    // transformer reads this map during that call.
    List<CbpInstrumentor> processors = processorsByClass.get(clazz);
    if (null == processors) {
      processors = new ArrayList<CbpInstrumentor>(1);
      processorsByClass.put(clazz, processors);
    }
    processors.add(processor);

    if (retransformSupported) {
      try {
        instrumentation.retransformClasses(clazz);
        return true;
      } catch (UnmodifiableClassException e) {
        log.error("Failed to modify unmodifiable class during retransform: " + clazz.getName(), e);
      } catch (UnsupportedOperationException e) {
        log.error("Failed to execute unsupported operation while retransforming " + clazz.getName(), e);
      }
    }
    else if (instrumentation.isRedefineClassesSupported()) {
      // The redefine path runs only the new processor, not any processors recorded earlier for the
      // class.
      return redefineClass(clazz, Collections.singletonList(processor));
    }
    return false;
  }

  private byte[] applyProcessor(Class<?> clazz, CbpInstrumentor processor, byte[] data) {
    //if this was empty, attempt to read the class data
    if (null == data) {
      // A null value means no earlier processor produced bytes, so the class's current bytes are
      // read instead.
      data = ClassBytesReader.readClassBytes(clazz);
    }

    //run all the third party transformers
    for (ClassFileTransformer ccft : pendingTransformers) {
      try {
        // Called like a load-time transform: with the slash-form internal name, no class being
        // redefined and no protection domain. The internal processor below gets the dotted name
        // instead. A transformer that throws is logged and skipped, and its input bytes carry on.
        byte[] result = ccft.transform(clazz.getClassLoader(), clazz.getName().replace('.', '/'), null, null, data);
        if(result != null){
          data = result;
        }
        log.debug("Class '{}'{} processed by '{}'.", clazz.getName(), result == null ? " not" : "", ccft);
      } catch (Exception e) {
        log.info("Failed to run 3rd party transformer: {}: {}", ccft, e);
      }
    }

    //run our internal transformer
    byte[] newData = processor.process(clazz.getClassLoader(), clazz.getName(), data);

    // A null result here makes applyProcessor return null, so redefineClass keeps the bytes it
    // already had.
    if (null != newData) {
      log.debug("Class '" + clazz.getName() + "' processed by '" + processor + "'.");

      // log modified class to cache
      classDumper.dumpClass(clazz.getName(), newData);
    }

    return newData;
  }

  @Override
  public Instrumentation getInstrumentation() {
    return instrumentation;
  }

  @Override
  public boolean isEnabled() {
    // Reports the redefining flag, not whether instrumentation is set up.
    return redefining;
  }

  @Override
  public boolean isRetransformSupported() {
    return retransformSupported;
  }

  @Override
  public void indexAbstractMethods(String className) {
    // The name goes to the index factory that was also handed to ClassBytecodeTransformer.
    methodIndex.addName(className);
  }
}
