package com.talnolio.xrebel.sdk.modules;

import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.modules.DependentModuleStub;
import com.talnolio.xrebel.modules.sdk.DependentModule;

/**
 * Activates the registered dependent modules in the class loaders it is told about.
 */
public interface ModuleLoader {

  void initializeClassLoader(ClassLoader loader);

  /**
   * @return the module the stub activated in the loader or one of its parents, or null
   */
  <T extends CoreModule> DependentModule<T> getLoadedModuleIn(ClassLoader loader, DependentModuleStub<T> stub);
}
