package com.talnolio.xhub.agent;

import com.talnolio.xrebel.modules.PluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sdk.io.jms.JmsContext;
import com.talnolio.xrebel.sdk.rabbitmq.RabbitMQContext;

public class RabbitMqPlugin extends PluginModule {

  public RabbitMqPlugin() {
    super(XRebelPluginType.RABBITMQ);
  }

  protected void configure() {
    bindToCoreModule(RabbitMqCoreModule.class);
    bind(RabbitMQContext.class);
    // RabbitMQContext takes the JMS context when the JMS plugin binds one
    emptyOptional(JmsContext.class);
  }

}
