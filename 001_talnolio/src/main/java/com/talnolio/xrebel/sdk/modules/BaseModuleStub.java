package com.talnolio.xrebel.sdk.modules;

import com.talnolio.xrebel.TemporaryStorageProvider;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.modules.DependentModuleClassLoader;
import com.talnolio.xrebel.modules.DependentModuleStub;
import com.talnolio.xrebel.modules.ModuleFiles;
import com.talnolio.xrebel.modules.sdk.DependentModule;

import java.net.URL;

/**
 * A stub for a plug-in jar carried in the agent jar: activation copies the jar to temporary
 * storage, adds it to the module class loader, builds the plug-in class and initializes it with
 * the core module.
 */
public abstract class BaseModuleStub<T extends CoreModule> implements DependentModuleStub<T> {

  protected final T moduleImpl;
  private final String jarResourcePath;
  private final String dependentClassName;

  /**
   * @param jarResourcePath the jar's path inside the agent jar
   * @param dependentClassName the plug-in's DependentModule class in that jar
   */
  public BaseModuleStub(T moduleImpl, String jarResourcePath, String dependentClassName) {
    this.moduleImpl = moduleImpl;
    this.jarResourcePath = jarResourcePath;
    this.dependentClassName = dependentClassName;
  }

  @Override
  public DependentModule<T> activateIn(DependentModuleClassLoader classLoader, TemporaryStorageProvider storageProvider) throws Exception {
    URL jar = ModuleFiles.extractAgentResource(jarResourcePath, storageProvider);
    DependentModule<T> module = ModuleFiles.loadModule(jar, dependentClassName, classLoader);
    module.initialize(moduleImpl);
    return module;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + dependentClassName + " from " + jarResourcePath + "]";
  }
}
