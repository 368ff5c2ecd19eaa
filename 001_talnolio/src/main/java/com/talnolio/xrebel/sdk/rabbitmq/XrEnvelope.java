package com.talnolio.xrebel.sdk.rabbitmq;

/**
 * Added to com.rabbitmq.client.Envelope: where a delivered message was published.
 */
public interface XrEnvelope {

  String getExchange();

  String getRoutingKey();
}
