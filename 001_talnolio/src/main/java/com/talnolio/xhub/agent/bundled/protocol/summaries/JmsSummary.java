/*
 * Summarizes a JMS listener by class and destination. Its own aggregation wraps a normalized
 * aggregation of the listener's fixed "onMessage" method in a MessageAggregation that also holds
 * the destination.
 */
package com.talnolio.xhub.agent.bundled.protocol.summaries;

import com.talnolio.xhub.agent.bundled.protocol.aggregation.Aggregation;
import com.talnolio.xhub.agent.bundled.protocol.aggregation.MessageAggregation;
import com.talnolio.xhub.agent.bundled.protocol.mappings.EventMapping;
import com.talnolio.xhub.agent.bundled.xrprotocol.EventType;

public class JmsSummary extends EventSummary {

  public final String listenerClass;
  public final String destination;

  @SuppressWarnings("unused")
  private JmsSummary() {
    super(null);
    this.listenerClass = null;
    this.destination = null;
  }

  public JmsSummary(String listenerClass, String destination, EventMapping mapping) {
    super(EventType.jms, mapping);
    this.listenerClass = listenerClass;
    this.destination = destination;
  }

  public JmsSummary(String listenerClass, String destination) {
    // Leaves the mapping null, so toEntryPoint falls back to toAggregation.
    this(listenerClass, destination, null);
  }

  @Override
  public Aggregation toAggregation() {
    // The method name is fixed, not recorded. For example, listener "a.L$1" yields class "a.L$λ"
    // with method "onMessage" and no interface, together with the destination unchanged.
    return new MessageAggregation(LambdaAggregator.makeMethodAggregation(listenerClass, "onMessage", null), destination);
  }
}
