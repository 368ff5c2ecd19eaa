/*
 * Plugin module of the class-loader integration type; configuring it binds ClassLoaderCoreModule
 * and BootstrapModule as core modules.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.modules.PluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;

public class ClassLoaderPlugin extends PluginModule {

  public ClassLoaderPlugin() {
    super(XRebelPluginType.CLASSLOADER_INTEGRATION);
  }

  @Override
  protected void configure() {
    bindToCoreModule(ClassLoaderCoreModule.class);
    bindToCoreModule(BootstrapModule.class);
  }

}
