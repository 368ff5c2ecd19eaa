/*
 * Enables MongoDB 3.x support as the MONGODB3 plugin type; configure binds MongoDB3Module as its
 * core module and nothing else.
 */
package com.talnolio.xrebel.mongodb3;

import com.talnolio.xrebel.modules.PluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.mongodb3.sdk.MongoDB3Module;

public class MongoDb3Plugin extends PluginModule {

  public MongoDb3Plugin() {
    super(XRebelPluginType.MONGODB3);
  }

  @Override
  protected void configure() {
    bindToCoreModule(MongoDB3Module.class);
  }
}
