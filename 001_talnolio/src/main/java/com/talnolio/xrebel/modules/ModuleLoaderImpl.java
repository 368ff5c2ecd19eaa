/*
 * Tracks registered module stubs and activates them in class loaders, loading each module through
 * a DependentModuleClassLoader that wraps the target loader. registerModule and
 * initializeClassLoader both lead into activateModulesIn. It asks each stub whether to activate,
 * creates or reuses the wrapper, and records the result per stub and loader. getLoadedModuleIn
 * reads those records, activating on demand.
 */
package com.talnolio.xrebel.modules;

import com.talnolio.xhub.agent.bundled.com.google.common.collect.Sets;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.TemporaryStorageProvider;
import com.talnolio.xrebel.modules.sdk.DependentModule;
import com.talnolio.xrebel.sdk.modules.ModuleLoader;
import com.talnolio.xrebel.util.MiscUtil;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ModuleLoader whose module instances are registered with the
 * {@link #registerModule(DependentModuleStub)} method.
 * <p>
 * For each classloader, a module classloader wrapping it is created to load the modules.
 */
@Singleton
public class ModuleLoaderImpl implements ModuleLoader {

  private static final Logger log = LoggerFactory.getLogger("Module Loader");

  /**
   * Copy-on-write, so registerModule can append while initializeClassLoader iterates the list
   * inside the synchronized activation.
   */
  private final List<DependentModuleStub<?>> registeredModules = new CopyOnWriteArrayList<DependentModuleStub<?>>();
  private final TemporaryStorageProvider	storageProvider;

  /**
   * Per stub, the module activated in each loader; an entry exists only after a successful
   * activation, and only synchronized methods touch this map.
   */
  private final HashMap<DependentModuleStub<?>, WeakHashMap<ClassLoader, DependentModule<?>>>	loadedModules  = new HashMap<DependentModuleStub<?>,WeakHashMap<ClassLoader,DependentModule<?>>>();

  /**
   * Module classloaders cached by the classloader they wrap.
   */
  private final WeakHashMap<ClassLoader, WeakReference<DependentModuleClassLoader>> classLoaderCache
   = new WeakHashMap<ClassLoader, WeakReference<DependentModuleClassLoader>>();

  /**
   * Weakly held classloaders that have been initialized.
   * Each time a module is registered, we try to activate it for all classloaders in here.
   */
  private final Set<ClassLoader> initializedLoaders = Collections.synchronizedSet(Sets.<ClassLoader>newSetFromMap(new WeakHashMap<ClassLoader,Boolean>()));

  @Inject
  public ModuleLoaderImpl(TemporaryStorageProvider storageProvider) {
    this.storageProvider = storageProvider;
  }

  public void registerModule(final DependentModuleStub<?> stub) {
    registeredModules.add(stub);
    // Copying to an array iterates the synchronized weak set without holding its lock, and each
    // known loader is offered only the new stub.
    for (ClassLoader cl : initializedLoaders.toArray(new ClassLoader[0])) {
      activateModulesIn(cl, Arrays.<DependentModuleStub<?>>asList(stub));
    }
  }

  @Override
  public void initializeClassLoader(ClassLoader loader) {
    // The loader is recorded before activation, so a module registered later is still tried in it.
    initializedLoaders.add(loader);
    activateModulesIn(loader, registeredModules);
  }

  /**
   * Activates each of the given modules that should be active in the classloader
   * and has not been activated there yet.
   */
  private synchronized void activateModulesIn(ClassLoader cl, List<DependentModuleStub<?>> moduleList) {
    // No modules are activated in our own module classloaders.
    if (cl instanceof DependentModuleClassLoader) {
      return;
    }

    String clName = MiscUtil.identityToString(cl);
    ClassLoaderResourceSource classSource = null;

    try {
      // A loader whose resource source cannot be built gets no modules in this call, and the error
      // is logged.
      classSource = new ClassLoaderResourceSource(cl);
    } catch (SecurityException e) {
      log.error("Error initializing class resource source for " + clName, e);
      return;
    } catch (NoSuchMethodException e) {
      log.error("Error initializing class resource source for " + clName, e);
      return;
    }

    DependentModuleClassLoader depCl = null;

    // A cached wrapper whose weak reference has been cleared yields null, and a fresh wrapper
    // replaces it once a module needs one.
    if (classLoaderCache.containsKey(cl)) {
      WeakReference<DependentModuleClassLoader> ref = classLoaderCache.get(cl);
      depCl = ref.get();
    }

    for (DependentModuleStub<?> stub : moduleList) {
      if (stub.shouldActivateIn(cl, classSource)) {
        log.debug("Module " + stub + " should activate in " + clName);
        WeakHashMap<ClassLoader, DependentModule<?>> stubLoadedMap = loadedModules.get(stub);
        if (stubLoadedMap == null) {
          stubLoadedMap = new WeakHashMap<ClassLoader, DependentModule<?>>();
          loadedModules.put(stub, stubLoadedMap);
        }
        // This check keeps a module from loading twice in one loader; a failed activation stores
        // no entry, so the next call tries again.
        if (stubLoadedMap.containsKey(cl)) {
          // it's been loaded already in this classloader
          continue;
        } else {
          try {
            // The wrapper is created only when a module must actually be activated, and the same
            // wrapper serves every module in this call.
            if (depCl == null) {
              depCl = new DependentModuleClassLoader(cl);
              classLoaderCache.put(cl, new WeakReference<DependentModuleClassLoader>(depCl));
            }
            DependentModule<?> module = stub.activateIn(depCl, storageProvider);

            log.info("Activated module " + module + " in " + clName);
            stubLoadedMap.put(cl, module);
          } catch (Throwable e) {
            log.error("Error activating module " + stub + " in " + clName, e);
          }
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public synchronized <T extends CoreModule> DependentModule<T> getLoadedModuleIn(ClassLoader cl, DependentModuleStub<T> stub) {
    WeakHashMap<ClassLoader, DependentModule<?>> stubLoadedMap = loadedModules.get(stub);
    // A stub activated in no loader at all has no map, so null is returned without trying
    // activation.
    if (stubLoadedMap != null) {
      DependentModule<?> dependentModule = stubLoadedMap.get(cl);
      if (dependentModule != null) {
        return (DependentModule<T>)dependentModule;
      }
      // A missing entry triggers one activation attempt, then the loader and its parents are
      // searched, so a module activated in a parent loader is returned for a child.
      activateModulesIn(cl, Arrays.<DependentModuleStub<?>>asList(stub));
      while (cl != null) {
        dependentModule = stubLoadedMap.get(cl);
        if (dependentModule != null) {
          return (DependentModule<T>)dependentModule;
        }
        cl = cl.getParent();
      }
    }
    return null;
  }

}
