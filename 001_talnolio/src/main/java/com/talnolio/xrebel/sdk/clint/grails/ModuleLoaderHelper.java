package com.talnolio.xrebel.sdk.clint.grails;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.modules.ModuleLoader;

/**
 * Told by the patched Grails ClasspathConfigurer when URLs were added to its root loader.
 */
@Singleton
public class ModuleLoaderHelper {

  private final ModuleLoader moduleLoader;

  @Inject
  public ModuleLoaderHelper(ModuleLoader moduleLoader) {
    this.moduleLoader = moduleLoader;
  }

  /**
   * The loader is checked again, so plug-ins whose trigger classes came with the new URLs are
   * activated in it.
   */
  public void urlAdded(ClassLoader loader) {
    moduleLoader.initializeClassLoader(loader);
  }
}
