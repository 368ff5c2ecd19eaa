/*
 * Wraps the methods of a single named class as entry points. Only methods whose name and parameter
 * descriptor are found in ClassMethodCache count, looked up for the loading class loader or
 * failing that its parents. Each qualifying method gets the rule's per-name config or else the
 * class-wide entry, and is wrapped with isException set to true. The result reports whether any
 * method changed.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.javassist.bytecode.AccessFlag;
import com.talnolio.xrebel.customprofiling.EntryPointInfos;
import com.talnolio.xrebel.profilingconf.ClassProfilingRule;
import com.talnolio.xrebel.profilingconf.EntryPointConfig;

import java.util.Set;

public class LoaderMethodInstrumenter extends EntryPointInstrumenter {
  private final String internalClassName;
  private final ClassProfilingRule conf;
  private final ClassMethodCache loaderCache;

  public LoaderMethodInstrumenter(EntryPointInfos infos, String className, ClassProfilingRule conf, ClassMethodCache loaderCache) {
    super(infos);
    // Dotted names become internal form, for example a.b.C becomes a/b/C, which is the form passed
    // to the cache lookup.
    this.internalClassName = className.replace('.', '/');
    this.conf = conf;
    this.loaderCache = loaderCache;
  }

  @Override
  public boolean processClass(ClassPool pool, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException {
    if (cc.isInterface()) return false;


    // Null when no loader in the parent chain has an entry for this class; the class is then left
    // unchanged.
    Set<MethodSignature> methods = loaderCache.findMethods(cl, this.internalClassName);

    if (methods != null) {

      boolean modifiedAny = false;

      CtMethod[] localMethods = cc.getDeclaredMethods();
      for (CtMethod m : localMethods) {

        // Skip abstract, bridge, static and private methods.
        if ((m.getModifiers() & (AccessFlag.ABSTRACT | AccessFlag.BRIDGE | AccessFlag.STATIC | AccessFlag.PRIVATE)) != 0) {
          // Abstract, bridge, static and private methods are never wrapped here.
          continue;
        }

        // Here classEntry applies to every method that passed the modifier filter, not only public
        // ones.
        Optional<EntryPointConfig> customEntryPoint = Optional.fromNullable(conf.getMethodMatcher().get(m.getName())).or(conf.classEntry);
        // Matching ignores return types because MethodSignature cuts them off. For example, a
        // method with descriptor (I)V is compared as (I). A method that has a config but is not
        // listed in the cache is left alone.
        if (customEntryPoint.isPresent() && methods.contains(new MethodSignature(m.getName(), m.getSignature()))) {
          instrumentMethod(cc, m, customEntryPoint.get(), true);
          modifiedAny = true;
        }
      }
      return modifiedAny;
    }
    return false;
  }
}
