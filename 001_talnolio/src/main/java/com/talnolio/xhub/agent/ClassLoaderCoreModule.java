/*
 * Registers class loaders with the module loader along two paths. A retransformer registers the
 * loader of every class it sees, and after initialization the system class loader is registered
 * directly. Both paths share one registrar, which drops repeated loaders.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.modules.PostInitCoreModule;
import com.talnolio.xrebel.sdk.modules.ModuleLoader;

@Singleton
public class ClassLoaderCoreModule implements CoreModule, PostInitCoreModule {

  private final ClassLoaderRegistrar classLoaderRegistrar;

  @Inject
  public ClassLoaderCoreModule(ModuleLoader loader) {
    classLoaderRegistrar = new ClassLoaderRegistrar(loader);
  }

  @Override
  public void initialize(BoottimeServices services) {
    services.registerRetransformer(new ClassLoaderRegisteringTransformer(classLoaderRegistrar));
  }

  @Override
  public void postInit() {
    // Covers the system loader even if no class from it has passed through the transformer yet.
    classLoaderRegistrar.registerClassLoader(ClassLoader.getSystemClassLoader());
  }

}
