/*
 * Immutable holder of a message's exchange and routing key, exposed through XrEnvelope.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.sdk.rabbitmq.XrEnvelope;

public class RabbitMqEnvelope implements XrEnvelope {
  private final String exchange;
  private final String routingKey;

  public RabbitMqEnvelope(String exchange, String routingKey) {
    this.exchange = exchange;
    this.routingKey = routingKey;
  }

  @Override
  public String getExchange() {
    return exchange;
  }

  @Override
  public String getRoutingKey() {
    return routingKey;
  }
}
