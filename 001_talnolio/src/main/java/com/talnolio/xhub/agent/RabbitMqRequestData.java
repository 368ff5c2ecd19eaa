/*
 * Carries one consumed RabbitMQ message together with the consumer class and method that received
 * it. It turns that message into source info and into a summary used for grouping. Both
 * conversions read from the envelope, so it must not be null.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.protocol.mappings.EventMapping;
import com.talnolio.xhub.agent.bundled.protocol.summaries.EventSummary;
import com.talnolio.xhub.agent.bundled.protocol.summaries.RabbitMqSummary;
import com.talnolio.xrebel.sdk.RequestData;
import com.talnolio.xrebel.sdk.protocol.source.SourceInfo;
import com.talnolio.xrebel.sdk.rabbitmq.XrBasicProperties;
import com.talnolio.xrebel.sdk.rabbitmq.XrEnvelope;

public class RabbitMqRequestData extends RequestData {

  public final Class<?> targetClass;
  public final String consumerName;
  public final String methodName;
  public final XrEnvelope envelope;
  public final XrBasicProperties properties;
  public final byte[] body;

  public RabbitMqRequestData(Class<?> targetClass, String consumerName, String methodName, XrEnvelope envelope, XrBasicProperties properties, byte[] body) {
    this.targetClass = targetClass;
    this.consumerName = consumerName;
    this.methodName = methodName;
    this.envelope = envelope;
    this.properties = properties;
    this.body = body;
  }

  @Override
  public SourceInfo toSourceInfo() {
    // Copies the exchange and routing key out of the envelope and passes them, with the class,
    // method, properties and body, to RabbitMqInfo; consumerName is not passed on.
    return new RabbitMqInfo(envelope.getExchange(), envelope.getRoutingKey(), targetClass, methodName, properties, body).toSourceInfo();
  }

  @Override
  public EventSummary getSummary(EventMapping mapping) {
    // Requires non-null targetClass and envelope. The consumer is aggregated by its class and
    // method; consumerName (the consumer tag) changes with every subscription.
    return new RabbitMqSummary(targetClass.getName(), methodName, envelope.getExchange(), mapping);
  }

}
