/*
 * Plugin module of the Resin type; configuring it binds ResinCoreModule, which checks the system
 * loader at boot.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.modules.PluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;

public class ResinPlugin extends PluginModule {

  public ResinPlugin() {
    super(XRebelPluginType.RESIN);
  }

  @Override
  protected void configure() {
    bindToCoreModule(ResinCoreModule.class);
  }

}
