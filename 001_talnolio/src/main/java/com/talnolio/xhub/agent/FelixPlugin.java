/*
 * Plugin module of the Felix type; configuring it binds FelixCoreModule, which registers the Felix
 * processor.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.modules.PluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;

public class FelixPlugin extends PluginModule {

  public FelixPlugin() {
    super(XRebelPluginType.FELIX);
  }

  @Override
  protected void configure() {
    bindToCoreModule(FelixCoreModule.class);
  }

}
