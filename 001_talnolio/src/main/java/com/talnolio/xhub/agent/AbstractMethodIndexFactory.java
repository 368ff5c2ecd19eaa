package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.objectweb.asm.ClassReader;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.ClassVisitor;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.Opcodes;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records the abstract method signatures of the classes named with {@link #addName(String)} into the
 * ClassMethodCache, per class loader, so LoaderMethodInstrumenter can wrap the same methods in
 * their subclasses and implementations.
 */
public class AbstractMethodIndexFactory {

  private final ClassMethodCache cache;
  /**
   * Internal names, e.g. "a/b/Foo".
   */
  private final Set<String> names = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

  public AbstractMethodIndexFactory(ClassMethodCache cache) {
    this.cache = cache;
  }

  public void addName(String className) {
    names.add(className.replace('.', '/'));
  }

  /**
   * Records the abstract methods of the class read by the reader under the given loader, once, if
   * its name was added: the methods its implementations and subclasses must declare. The class's
   * own methods are left to its own rules.
   */
  void index(ClassLoader loader, ClassReader reader) {
    final String name = reader.getClassName();
    if (!names.contains(name)) {
      return;
    }
    Map<String, Set<MethodSignature>> methods = cache.methodsFor(loader);
    if (methods.containsKey(name)) {
      return;
    }
    final Set<MethodSignature> signatures = new HashSet<MethodSignature>();
    reader.accept(new ClassVisitor(Opcodes.ASM7) {
      @Override
      public MethodVisitor visitMethod(int access, String methodName, String descriptor, String signature, String[] exceptions) {
        if ((access & Opcodes.ACC_ABSTRACT) != 0) {
          signatures.add(new MethodSignature(methodName, descriptor));
        }
        return null;
      }
    }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    methods.put(name, signatures);
  }
}
