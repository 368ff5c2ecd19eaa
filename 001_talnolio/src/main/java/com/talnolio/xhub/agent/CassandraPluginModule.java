package com.talnolio.xhub.agent;

import com.talnolio.xrebel.modules.PluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sdk.io.cassandra.CassandraCollector;
import com.talnolio.xrebel.sdk.io.cassandra.CassandraModule;

public class CassandraPluginModule extends PluginModule {

  public CassandraPluginModule() {
    super(XRebelPluginType.CASSANDRA);
  }

  protected void configure() {
    // Adds the boot-time instrumentation and the collector that the injected driver code reports
    // into.
    bindToCoreModule(CassandraModule.class);
    bind(CassandraCollector.class);
  }

}
