/*
 * Plugin module of the Grails type; it binds GrailsCoreModule and also binds ModuleLoaderHelper,
 * the class that the injected code reports URLs to.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.modules.PluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sdk.clint.grails.ModuleLoaderHelper;

public class GrailsPlugin extends PluginModule {

  public GrailsPlugin() {
    super(XRebelPluginType.GRAILS);
  }

  @Override
  protected void configure() {
    bindToCoreModule(GrailsCoreModule.class);
    bind(ModuleLoaderHelper.class);
  }

}
