package com.talnolio.xrebel.orm;

import com.talnolio.xhub.agent.SqlPlaceholderReplacer;
import com.talnolio.xrebel.modules.PluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.orm.sdk.ORMCollector;

public class OrmPlugin extends PluginModule {

  public OrmPlugin() {
    super(XRebelPluginType.ORM);
  }

  @Override
  protected void configure() {
    // The core module patches Hibernate and JPA; the injected code reports to ORMCollector, which
    // builds the ORM queries with ORMInfoBuilder.
    bindToCoreModule(OrmCoreModule.class);
    bind(ORMCollector.class);
    bind(ORMInfoBuilder.class);
    // fills the query parameters into the query text
    bind(SqlPlaceholderReplacer.class);
  }
}
