/*
 * Registers a plugin of the JDK_PATCHES type whose configuration binds SslPatchModule as its core
 * module.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.modules.PluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;

public class JdkPatchesPlugin extends PluginModule {

  public JdkPatchesPlugin() {
    super(XRebelPluginType.JDK_PATCHES);
  }

  @Override
  protected void configure() {
    bindToCoreModule(SslPatchModule.class);
  }
}
