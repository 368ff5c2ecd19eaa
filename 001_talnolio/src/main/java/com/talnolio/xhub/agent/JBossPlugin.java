/*
 * Plugin module of the JBoss type; configuring it binds JBossCoreModule, which registers the three
 * loader processors.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.modules.PluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;

public class JBossPlugin extends PluginModule {

  public JBossPlugin() {
    super(XRebelPluginType.JBOSS);
  }

  @Override
  protected void configure() {
    bindToCoreModule(JBossCoreModule.class);
  }

}
