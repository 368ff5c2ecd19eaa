/*
 * Plugin module for HBase tracking that wires in the core module for its instrumentation and the
 * collector that receives the recorded queries.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.modules.PluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sdk.io.hbase.HBaseCollector;

public class HBasePlugin extends PluginModule {

  public HBasePlugin() {
    super(XRebelPluginType.HBASE);
  }

  protected void configure() {
    bindToCoreModule(HBaseCoreModule.class);
    bind(HBaseCollector.class);
  }

}
