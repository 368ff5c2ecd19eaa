/*
 * Registers every RabbitMQ bytecode processor at boot time: optional Spring AMQP message and
 * listener processing, interface additions to the client's Envelope and BasicProperties, publish
 * timing on ChannelN, and consumer wrapping. Guice creates one instance and injects the plug-in
 * switches.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.modules.PluginEnablement;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sdk.rabbitmq.XrBasicProperties;
import com.talnolio.xrebel.sdk.rabbitmq.XrEnvelope;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

@Singleton
public class RabbitMqCoreModule implements CoreModule {

  /**
   * Consulted only while initialize runs, to decide whether the Spring AMQP processors are added.
   */
  private final PluginEnablement pluginEnablement;

  @Inject
  public RabbitMqCoreModule(PluginEnablement pluginEnablement) {
    this.pluginEnablement = pluginEnablement;
  }

  /**
   * Targets are named by string, so the agent needs no compile-time RabbitMQ classes.
   */
  public void initialize(BoottimeServices boottime) {
    // Spring AMQP listeners, unless its sub-plugin is switched off
    if (pluginEnablement.isEnabled(XRebelPluginType.RABBITMQ_SPRING)) {
      // Message and MessageProperties are given agent interfaces. The listener processor is
      // registered by the MessageListener name, not by a concrete class.
      boottime.addClassInstrumentation("org.springframework.amqp.core.Message", new SpringRabbitMessageInterfaceCBP());
      boottime.addClassInstrumentation("org.springframework.amqp.core.MessageProperties", new SpringRabbitPropertiesInterfaceCBP());
      boottime.addInstrumentationForNames(new SpringRabbitListenerProcessor(), "org.springframework.amqp.core.MessageListener");
    }
    // These add XrEnvelope and XrBasicProperties to the client classes. XrBasicProperties is the
    // type RabbitMqInfo reads message properties through.
    boottime.addClassInstrumentation("com.rabbitmq.client.Envelope", new InterfaceAddingCBP(XrEnvelope.class));
    boottime.addClassInstrumentation("com.rabbitmq.client.AMQP$BasicProperties", new InterfaceAddingCBP(XrBasicProperties.class));
    // ChannelN is where RabbitMqPublishProcessor looks up the six-argument basicPublish. It throws
    // NotFoundException if that method is absent.
    boottime.addClassInstrumentation("com.rabbitmq.client.impl.ChannelN", new RabbitMqPublishProcessor());
    boottime.addInstrumentationForNames(new RabbitMqConsumerProcessor(), "com.rabbitmq.client.Consumer");
  }

}
