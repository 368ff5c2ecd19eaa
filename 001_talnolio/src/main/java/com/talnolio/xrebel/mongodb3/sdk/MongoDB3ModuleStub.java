package com.talnolio.xrebel.mongodb3.sdk;

import com.talnolio.xrebel.modules.ClassResourceSource;
import com.talnolio.xrebel.sdk.modules.BaseModuleStub;

/**
 * The MongoDB 3.x plug-in: activates in a class loader that holds the 3.x driver, where it
 * registers the collector that the instrumented driver reports to.
 */
public class MongoDB3ModuleStub extends BaseModuleStub<MongoDB3Module> {

  public MongoDB3ModuleStub(MongoDB3Module moduleImpl) {
    super(moduleImpl,
        "com/talnolio/xrebel/modules/xr-mongodb3-dependent.jar",
        "com.talnolio.xrebel.mongodb3.dependent.MongoDB3Plugin");
  }

  @Override
  public boolean shouldActivateIn(ClassLoader loader, ClassResourceSource resourceSource) {
    return resourceSource.hasResource("com.mongodb.client.MongoCollection");
  }
}
