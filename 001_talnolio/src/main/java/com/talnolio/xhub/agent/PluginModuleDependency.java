package com.talnolio.xhub.agent;

import com.talnolio.xrebel.modules.ClassResourceSource;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.sdk.modules.BaseModuleStub;

/**
 * The stub of a mapping plug-in jar (xhub-plugin-*.jar at the agent jar's root). It activates in a
 * class loader that itself holds any one of the core classes: a framework may name classes of
 * several versions, of which only one is present.
 */
public class PluginModuleDependency<H extends CoreModule> extends BaseModuleStub<H> {

  private final String[] coreClasses;

  public PluginModuleDependency(H host, String jarName, String dependentClassName, String... coreClasses) {
    super(host, jarName, dependentClassName);
    this.coreClasses = coreClasses;
  }

  @Override
  public boolean shouldActivateIn(ClassLoader loader, ClassResourceSource resourceSource) {
    for (String coreClass : coreClasses) {
      if (resourceSource.hasResource(coreClass)) {
        return true;
      }
    }
    return false;
  }
}
