/*
 * Registers under the SPRINGLOADED plugin type and, in configure, binds SpringLoadedModule as its
 * core module.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.modules.PluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;

/**
 * Disables spring-loaded agent once it's loaded
 */
public class SpringLoadedPlugin extends PluginModule {
  
  public SpringLoadedPlugin() {
    super(XRebelPluginType.SPRINGLOADED);
  }
  
  @Override
  protected void configure() {
    bindToCoreModule(SpringLoadedModule.class);
  }
  
}
