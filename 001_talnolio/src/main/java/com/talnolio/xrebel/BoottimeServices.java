/*
 * Contract through which modules register class-file transformers, per-class instrumentors and
 * dependent modules while the agent boots, and read back the JVM Instrumentation and whether
 * retransformation is supported. Several overloads target classes by a single name, by varargs
 * names, by a name array or by a Class object. addCBP and addDependentModule are default aliases
 * that forward to addClassInstrumentation and registerModule.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.cbp.CbpInstrumentor;
import com.talnolio.xrebel.modules.DependentModuleStub;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.util.List;

public interface BoottimeServices {
    void addTransformer(ClassFileTransformer transformer);

    void addBootTimeTransformer(ClassFileTransformer transformer);

    List<ClassFileTransformer> getTransformers();

    void registerRetransformer(ClassFileTransformer transformer);

    void addClassInstrumentation(String className, CbpInstrumentor instrumentor);

    void addInstrumentation(CbpInstrumentor instrumentor);

    /**
     * Unlike addInstrumentationForName and addInstrumentationForNameArray, the instrumentor comes
     * first here so the class names can be varargs.
     */
    void addInstrumentationForNames(CbpInstrumentor instrumentor, String... classNames);

    void addInstrumentationForName(String className, CbpInstrumentor instrumentor);

    void addInstrumentationForNameArray(String[] classNames, CbpInstrumentor instrumentor);

    void addInstrumentationForClass(Class<?> clazz, CbpInstrumentor instrumentor);

    void registerModule(DependentModuleStub<?> module);

    Instrumentation getInstrumentation();

    boolean isEnabled();

    boolean isRetransformSupported();

    void indexAbstractMethods(String className);

    /** Same as {@link #addClassInstrumentation(String, CbpInstrumentor)}. */
    default void addCBP(String className, CbpInstrumentor instrumentor) {
        addClassInstrumentation(className, instrumentor);
    }

    /** Same as {@link #registerModule(DependentModuleStub)}. */
    default void addDependentModule(DependentModuleStub<?> module) {
        registerModule(module);
    }
}
