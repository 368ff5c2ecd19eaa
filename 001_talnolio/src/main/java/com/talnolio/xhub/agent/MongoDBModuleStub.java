/*
 * Registers the MongoDB module with a bundled jar path and plugin class name, and activates it
 * only in loaders whose resource source has com.mongodb.util.JSONSerializers.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.modules.ClassResourceSource;
import com.talnolio.xrebel.sdk.io.mongodb.MongoDBModule;
import com.talnolio.xrebel.sdk.modules.BaseModuleStub;

public class MongoDBModuleStub extends BaseModuleStub<MongoDBModule> {

  public MongoDBModuleStub(MongoDBModule moduleImpl) {
    super(moduleImpl,
        "com/talnolio/xrebel/modules/xr-mongodb-dependent.jar", 
        "com.talnolio.xrebel.io.mongodb.MongoDBPlugin");
  }

  @Override
  public boolean shouldActivateIn(ClassLoader loader, ClassResourceSource resourceSource) {
    return resourceSource.hasResource("com.mongodb.util.JSONSerializers");
  }

}
