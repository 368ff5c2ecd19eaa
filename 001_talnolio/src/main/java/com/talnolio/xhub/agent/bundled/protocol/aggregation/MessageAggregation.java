/*
 * Aggregation for message entry points: the consuming method's MethodAggregation plus an exchange
 * name, tagged with the message type.
 */
package com.talnolio.xhub.agent.bundled.protocol.aggregation;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({"type", "consumer", "exchange"})
public class MessageAggregation extends Aggregation {

  // Nested aggregation, so its type is written as "method" inside this object's JSON.
  public final MethodAggregation consumer;

  public final String exchange;

  // Passes a null type to the base class.
  private MessageAggregation() {
    super(null);
    this.consumer = null;
    this.exchange = null;
  }

  public MessageAggregation(final MethodAggregation consumer, final String exchange) {
    super(AggregationType.message);
    this.consumer = consumer;
    this.exchange = exchange;
  }

  @Override
  public String toString() {
    return "MessageAggregation {" +
        "consumer=" + consumer +
        ", exchange='" + exchange + '\'' +
        '}';
  }

}
