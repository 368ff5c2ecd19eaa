/*
 * Plugin module of type JMS whose configure wires JmsCoreModule in as a core module and binds
 * JmsDataBuilder and JmsContext.
 */
package com.talnolio.xrebel.io.jms;

import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.modules.PluginModule;
import com.talnolio.xrebel.sdk.io.jms.JmsContext;

public class JmsPlugin extends PluginModule {

  public JmsPlugin() {
    super(XRebelPluginType.JMS);
  }

  @Override
  protected void configure() {
    bindToCoreModule(JmsCoreModule.class);
    bind(JmsDataBuilder.class);
    bind(JmsContext.class);
  }
}
