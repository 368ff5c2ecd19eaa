package com.talnolio.xrebel.sdk.rabbitmq;

/**
 * Added to Spring AMQP's Message.
 */
public interface XrSpringRabbitMessage {

  /**
   * The message's MessageProperties.
   */
  XrBasicProperties __xr__getProperties();

  byte[] getBody();
}
