/*
 * Chooses which declared methods of a loaded class to wrap as custom entry points. It uses
 * profiling rules looked up by exact class name and by name pattern. For each method that is
 * neither abstract, bridge nor an earlier wrapper, the rules are tried in order, and the first
 * that yields an EntryPointConfig has the method wrapped via instrumentMethod. The boolean result
 * tells the caller whether the class was changed.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.Modifier;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.javassist.bytecode.AccessFlag;
import com.talnolio.xrebel.customprofiling.EntryPointInfos;
import com.talnolio.xrebel.profilingconf.ClassProfilingRule;
import com.talnolio.xrebel.profilingconf.EntryPointConfig;
import com.talnolio.xrebel.util.filters.NamePatternMatchMap;

import java.util.List;
import java.util.Map;

public class ConfiguredClassInstrumenter extends EntryPointInstrumenter {
  /**
   * Rules keyed by exact, fully qualified class name.
   */
  private final Map<String, ClassProfilingRule> confsByClassName;
  private final NamePatternMatchMap<ClassProfilingRule> patternConfs;

  public ConfiguredClassInstrumenter(EntryPointInfos infos, Map<String, ClassProfilingRule> confsByClassName, Map<String, ClassProfilingRule> patternBasedConfs) {
    super(infos);
    this.confsByClassName = confsByClassName;
    // Pattern-keyed rules, wrapped so that all rules whose pattern matches a class name can be
    // fetched at once.
    this.patternConfs = new NamePatternMatchMap<ClassProfilingRule>(patternBasedConfs);
  }

  @Override
  public boolean processClass(ClassPool pool, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException {
    // Interfaces have no bodies to wrap, so they are never changed.
    if (cc.isInterface()) return false;
    String className = cc.getName();
    List<ClassProfilingRule> confs = patternConfs.getAll(className);
    ClassProfilingRule conf = confsByClassName.get(className);
    if (conf != null) {
      // The exact-name rule goes to the front of the list, so it is consulted before any pattern
      // rule.
      confs.add(0, conf);
    }

    if (!confs.isEmpty()) {
      boolean modifiedAny = false;

      CtMethod[] methods = cc.getDeclaredMethods();
      for (CtMethod m : methods) {

        for (ClassProfilingRule configuration : confs) {

          // Skip abstract and bridge methods as well as generated wrappers.
          if ((m.getModifiers() & (AccessFlag.ABSTRACT | AccessFlag.BRIDGE)) != 0 || isInstrumentedWrapper(m)) {
            continue;
          }

          // A rule's per-name matcher gives the first choice. A public method with no name match
          // falls back to the rule's classEntry, while a non-public one gets nothing from that
          // rule. For example, a public method with no name match under a rule with classEntry set
          // is wrapped with classEntry; a protected method in the same case moves on to the next
          // rule.
          Optional<EntryPointConfig> customEntryPoint = Optional.fromNullable(configuration.getMethodMatcher().get(m.getName()));
          if (Modifier.isPublic(m.getModifiers())) {
            customEntryPoint = customEntryPoint.or(configuration.classEntry);
          }

          if (customEntryPoint.isPresent()) {
            instrumentMethod(cc, m, customEntryPoint.get(), false);
            modifiedAny = true;
            // Stopping at the first matching rule keeps a method from being wrapped twice.
            break;
          }
        }



      }
      return modifiedAny;
    }
    return false;
  }

  private boolean isInstrumentedWrapper(CtMethod method) {
    // Names starting with __xr__ are taken as generated wrappers and are never wrapped again.
    return method.getName().startsWith("__xr__");
  }
}
