/*
 * Plugin module of the Equinox type; configuring it binds EquinoxCoreModule, which registers the
 * Equinox processors.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.modules.PluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;

public class EquinoxPlugin extends PluginModule {

  public EquinoxPlugin() {
    super(XRebelPluginType.EQUINOX);
  }

  @Override
  protected void configure() {
    bindToCoreModule(EquinoxCoreModule.class);
  }

}
