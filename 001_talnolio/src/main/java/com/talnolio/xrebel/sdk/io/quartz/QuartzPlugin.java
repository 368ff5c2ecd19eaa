package com.talnolio.xrebel.sdk.io.quartz;

import com.talnolio.xrebel.modules.PluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;

public class QuartzPlugin extends PluginModule {

  public QuartzPlugin() {
    super(XRebelPluginType.QUARTZ);
  }

  @Override
  protected void configure() {
    // Binds the core module and the QuartzSinks that the patched JobRunShell.run() calls into.
    bindToCoreModule(QuartzCoreModule.class);
    bind(QuartzSinks.class);
  }
}
