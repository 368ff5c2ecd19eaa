/*
 * Summarizes a RabbitMQ consumer by class, method and exchange. Its own aggregation nests a
 * normalized method aggregation of the consumer inside a MessageAggregation that holds the
 * exchange. A mapping given to the four-argument constructor replaces this in toEntryPoint.
 */
package com.talnolio.xhub.agent.bundled.protocol.summaries;

import com.talnolio.xhub.agent.bundled.protocol.aggregation.Aggregation;
import com.talnolio.xhub.agent.bundled.protocol.aggregation.MessageAggregation;
import com.talnolio.xhub.agent.bundled.protocol.mappings.EventMapping;
import com.talnolio.xhub.agent.bundled.xrprotocol.EventType;

public class RabbitMqSummary extends EventSummary {


  public final String consumerClass;
  public final String consumerMethod;
  public final String exchange;

  @SuppressWarnings("unused")
  private RabbitMqSummary() {
    super(null);
    this.consumerClass = null;
    this.consumerMethod = null;
    this.exchange = null;
  }

  public RabbitMqSummary(String consumerClass, String consumerMethod, String exchange, EventMapping mapping) {
    super(EventType.rabbitmq, mapping);
    this.consumerClass = consumerClass;
    this.consumerMethod = consumerMethod;
    this.exchange = exchange;
  }

  public RabbitMqSummary(String consumerClass, String consumerMethod, String exchange) {
    // Leaves the mapping null, so entry points use toAggregation below.
    this(consumerClass, consumerMethod, exchange, null);
  }

  @Override
  public Aggregation toAggregation() {
    // For example, consumer "a.C$$Lambda$7" with method "lambda$init$0" becomes class "a.C$λ" with
    // method "λ", and the exchange is passed through unchanged.
    return new MessageAggregation(LambdaAggregator.makeMethodAggregation(consumerClass, consumerMethod, null), exchange);
  }


}
