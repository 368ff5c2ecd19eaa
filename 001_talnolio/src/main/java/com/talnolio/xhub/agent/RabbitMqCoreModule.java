package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.sdk.rabbitmq.XrBasicProperties;
import com.talnolio.xrebel.sdk.rabbitmq.XrEnvelope;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

@Singleton
public class RabbitMqCoreModule implements CoreModule {

  /**
   * Targets are named by string, so the agent needs no compile-time RabbitMQ classes.
   */
  public void initialize(BoottimeServices boottime) {
    boottime.addClassInstrumentation("com.rabbitmq.client.Envelope", new InterfaceAddingCBP(XrEnvelope.class));
    boottime.addClassInstrumentation("com.rabbitmq.client.AMQP$BasicProperties", new InterfaceAddingCBP(XrBasicProperties.class));
    boottime.addClassInstrumentation("com.rabbitmq.client.impl.ChannelN", new RabbitMqPublishProcessor());
    boottime.addInstrumentationForNames(new RabbitMqConsumerProcessor(), "com.rabbitmq.client.Consumer");
  }

}
