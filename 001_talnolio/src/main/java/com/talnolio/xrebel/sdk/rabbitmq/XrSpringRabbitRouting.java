package com.talnolio.xrebel.sdk.rabbitmq;

/**
 * Added to Spring AMQP's MessageProperties: where a received message came from.
 */
public interface XrSpringRabbitRouting {

  String getConsumerTag();

  String getReceivedExchange();

  String getReceivedRoutingKey();
}
