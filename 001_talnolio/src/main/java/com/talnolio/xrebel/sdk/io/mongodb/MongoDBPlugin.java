package com.talnolio.xrebel.sdk.io.mongodb;

import com.talnolio.xrebel.modules.PluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;

public class MongoDBPlugin extends PluginModule {

  public MongoDBPlugin() {
    super(XRebelPluginType.MONGODB);
  }

  @Override
  protected void configure() {
    bindToCoreModule(MongoDBModule.class);
    // The collector takes the module (its JSON serializers) by injection
    bind(MongoDBModule.class);
    bind(MongoDBCollector.class);
  }
}
