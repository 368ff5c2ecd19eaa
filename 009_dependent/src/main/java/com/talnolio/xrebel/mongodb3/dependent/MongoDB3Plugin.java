/*
 * Plugs MongoDB 3.x support into the core module: initialize wraps the module's I/O collector in a
 * MongoDB collector and registers it for the parent of this plugin's class loader.
 */
package com.talnolio.xrebel.mongodb3.dependent;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.modules.sdk.DependentModule;
import com.talnolio.xrebel.mongodb3.sdk.CollectorRegistry;
import com.talnolio.xrebel.mongodb3.sdk.MongoDB3Module;

public class MongoDB3Plugin implements DependentModule<MongoDB3Module> {

  private static final Logger log = LoggerFactory.getLogger("MongoDB");

  @Override
  public void initialize(MongoDB3Module coreModule) {
    // The collector is registered for the parent of this plugin's class loader
    ClassLoader cl = this.getClass().getClassLoader().getParent();
    log.info("Initializing MongoDB 3.x Plug-in in " + cl);
    // The new collector receives the core module's ioCollector as it stands at this call.
    CollectorRegistry.registerCollector(cl, new MongoDBCollectorImpl(coreModule.ioCollector));
  }
}
