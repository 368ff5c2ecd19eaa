/*
 * Base for bytecode transformers built on Javassist. process takes the raw bytes of a class being
 * loaded, builds a fresh ClassPool around them, hands the CtClass to a subclass's process(pool,
 * loader, cc) and returns the rewritten bytes. Each call builds its own pool, so no pool is shared
 * between classes. Failures leave the class unchanged by returning null, except certain linkage
 * errors, which propagate. The filtered class paths keep default-package and java.* lookups away
 * from the loader and agent paths. inject builds a source expression that fetches an instance from
 * XRebelInjector.
 */
package com.talnolio.xrebel.cbp;

import com.talnolio.xhub.agent.bundled.javassist.ByteArrayClassPath;
import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPath;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.AgentLocator;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLogger;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLoggerImpl;
import com.talnolio.xrebel.modules.sdk.XRebelInjector;
import com.talnolio.xrebel.sdk.trans.AgentResourceLoaderClassPath;
import com.talnolio.xrebel.sdk.trans.ModuleResourceLoader;
import com.talnolio.xrebel.sdk.trans.RestrictedClassClassPath;
import com.talnolio.xrebel.sdk.trans.RestrictedLoaderClassPath;
import com.talnolio.xrebel.util.MiscUtil;
import com.talnolio.xrebel.util.filters.ClassNameFilter;

import java.io.InputStream;
import java.net.URL;

public abstract class JavassistClassBytecodeProcessor implements CbpInstrumentor {

  static final Logger log = LoggerFactory.getLogger("Transforms");
  private static final ConsoleLogger consoleLog = ConsoleLoggerImpl.getInstance();

  @Override
  public byte[] process(ClassLoader loader, String name, byte[] b) {
    // without a class name there is nothing to process
    if (name == null)
      return null;

    log.trace("Starting to transform '{}' by '{}'.", name, this);

    // Class names arrive in slash form, so a/b/C becomes a.b.C, the form ClassPool.get expects.
    final String javaName = name.replace('/', '.');
    try {
      final ClassPool classPool = getClassPool(loader, javaName, b);
      final CtClass cc = classPool.get(javaName);
      // defrost makes the class modifiable even if it is marked frozen.
      cc.defrost();

      process(classPool, loader, cc);

      b = cc.toBytecode();
    } catch (Throwable t) {
      // LinkageErrors of blacklisted internal classes and ClassCircularityErrors are rethrown
      if ((t instanceof LinkageError && ClassNameFilter.ztInternalBlacklist.matches(t.getClass().getName())) || t instanceof ClassCircularityError) {
        throw (Error) t;
      }

      consoleLog.showError("Class '" + javaName + "' could not be processed by " + MiscUtil.identityToString(this.getClass()), t);

      // leave the class uninstrumented
      return null;
    }

    return b;
  }

  /**
   * Constructs a new {@link ClassPool} for the given load request.
   * <p/>
   * The class paths are searched in this order: the bytes of the processed class, the given loader
   * (no default package, no java.* classes), the restricted class class path (no default package),
   * the agent resource loader (no default package, no java.* classes) and lastly the modules
   * (java.* classes only).
   */
  protected ClassPool getClassPool(ClassLoader loader, String javaName, byte[] b) {
    final ClassPool classPool = new ClassPool();
    // Javassist searches class paths in the order they are appended, so the incoming bytes of this
    // class win over any copy on the loader.
    classPool.appendClassPath(new ByteArrayClassPath(javaName, b));
    classPool.appendClassPath(ignoreJava(ignoreDefaultPackage(new RestrictedLoaderClassPath(loader))));
    classPool.appendClassPath(ignoreDefaultPackage(new RestrictedClassClassPath()));
    classPool.appendClassPath(ignoreJava(ignoreDefaultPackage(new AgentResourceLoaderClassPath(AgentLocator.getResourceLoader()))));

    // modules are only asked for java.* classes
    classPool.appendClassPath(new FilteredClassPath(new ModuleResourceLoader(), new ClassFilter() {
      @Override
      public boolean accept(String name) {
        return name.startsWith("java.");
      }
    }));

    return classPool;
  }

  /**
   * Subclasses change cc in place, and the caller serializes it with toBytecode after this
   * returns. Any exception thrown here becomes a null result or a rethrown error.
   */
  public abstract void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException;

  private static final ClassFilter ignoreDefault = new ClassFilter() {
    @Override
    public boolean accept(String name) {
      // A name with no dot is in the default package, so Foo is rejected while a.Foo passes.
      return name.indexOf('.') != -1;
    }
  };

  private static final ClassFilter ignoreJava = new ClassFilter() {
    @Override
    public boolean accept(String name) {
      // The dot in the prefix keeps javax.x and similar names accepted, while java.lang.String is
      // rejected.
      return !name.startsWith("java.");
    }
  };

  private static ClassPath ignoreDefaultPackage(ClassPath cp) {
    return new FilteredClassPath(cp, ignoreDefault);
  }

  private static ClassPath ignoreJava(ClassPath cp) {
    return new FilteredClassPath(cp, ignoreJava);
  }

  private static interface ClassFilter {
    boolean accept(String name);
  }

  /**
   * Each method follows the ClassPath contract when it rejects a name: find returns null and
   * openClassfile throws NotFoundException, which CompositeClassPath and Javassist treat as not
   * found.
   */
  private static class FilteredClassPath implements ClassPath {
    final ClassPath delegate;
    final ClassFilter filter;

    FilteredClassPath(ClassPath cp, ClassFilter f) {
      delegate = cp;
      filter = f;
    }

    @Override
    public URL find(String classname) {
      if (!filter.accept(classname)) {
        return null;
      }

      return delegate.find(classname);
    }

    @Override
    public InputStream openClassfile(String classname) throws NotFoundException {
      if (!filter.accept(classname)) {
        throw new NotFoundException(classname);
      }

      return delegate.openClassfile(classname);
    }
  }

  /**
   * For a class a.B this yields ((a.B) followed by the XRebelInjector class name and
   * .getInstance(a.B.class)). The result is a Javassist source expression that fetches and casts
   * the injected instance.
   */
  public static String inject(Class t) {
    StringBuilder sb = new StringBuilder();
    String className = t.getName();
    sb.append("((").append(className).append(")")
        .append(XRebelInjector.class.getName())
        .append(".getInstance(").append(className).append(".class))");
    return sb.toString();
  }
}
