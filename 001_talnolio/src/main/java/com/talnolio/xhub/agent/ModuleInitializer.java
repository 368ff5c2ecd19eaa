/*
 * Boot sequence for injected modules. It initializes every CoreModule from the injector's set,
 * then has the instrumenter retransform the classes that modules registered, then calls postInit
 * on each PostInitCoreModule. During initialization, OrderedCoreModule instances go first, sorted
 * by ModuleOrderComparator, followed by the remaining modules.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Key;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.modules.ModuleOrderComparator;
import com.talnolio.xrebel.modules.PostInitCoreModule;
import com.talnolio.xrebel.modules.sdk.XRebelInjector;
import com.talnolio.xrebel.sdk.modules.OrderedCoreModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ModuleInitializer {
  private static final Logger log = LoggerFactory.getLogger("init");

  public static void initialize(CoreInstrumenter instrumenter) {
    initializeCoreModules(instrumenter);
    // Runs after every module has registered its class processors, so all of them are applied in
    // this single pass; postInit follows only afterwards.
    instrumenter.retransformAll();
    startModules();
  }

  private static void initializeCoreModules(CoreInstrumenter instrumenter) {
    Set<CoreModule> modules = XRebelInjector.get().getInstance(new Key<Set<CoreModule>>() {});
    // sort modules by the order, modules with undefined order will be initiated at the end
    List<OrderedCoreModule> orderedModules = new ArrayList<OrderedCoreModule>(modules.size());
    List<CoreModule> unorderedModules = new ArrayList<CoreModule>(modules.size());
    // Modules are split by type; only the ordered list is sorted.
    for (CoreModule module : modules) {
      if (module instanceof OrderedCoreModule) {
        orderedModules.add((OrderedCoreModule) module);
      } else {
        unorderedModules.add(module);
      }
    }
    Collections.sort(orderedModules, ModuleOrderComparator.INSTANCE);

    initializeModules(instrumenter, orderedModules);
    // Unordered modules run in the set's iteration order, which this code does not fix.
    initializeModules(instrumenter, unorderedModules);
  }

  private static void initializeModules(CoreInstrumenter instrumenter, List<? extends CoreModule> modules) {
    for (CoreModule module : modules) {
      module.initialize(instrumenter);
    }
  }

  private static void startModules() {
    // A separate lookup of its own set type, so a module receives postInit only if it is bound
    // into that set.
    Set<PostInitCoreModule> modules = XRebelInjector.get().getInstance(new Key<Set<PostInitCoreModule>>() {});
    for (PostInitCoreModule module : modules) {
      module.postInit();
    }
  }
}
