/*
 * Summarizes a custom endpoint by class and method. When no mapping is given,
 * EventSummary.toEntryPoint falls back to toAggregation here, which normalizes both names through
 * LambdaAggregator.
 */
package com.talnolio.xhub.agent.bundled.protocol.summaries;

import com.talnolio.xhub.agent.bundled.protocol.aggregation.Aggregation;
import com.talnolio.xhub.agent.bundled.protocol.mappings.EventMapping;
import com.talnolio.xhub.agent.bundled.xrprotocol.EventType;

public class CustomEndpointSummary extends EventSummary {

  public final String endpointClass;
  public final String endpointMethod;

  @SuppressWarnings("unused")
  private CustomEndpointSummary() {
    super(null);
    this.endpointClass = null;
    this.endpointMethod = null;
  }

  public CustomEndpointSummary(String endpointClass, String endpointMethod, EventMapping mapping) {
    super(EventType.custom, mapping);
    this.endpointClass = endpointClass;
    this.endpointMethod = endpointMethod;
  }

  /**
   * Leaves the mapping null, so entry points built from this summary use toAggregation below.
   */
  public CustomEndpointSummary(String endpointClass, String endpointMethod) {
    this(endpointClass, endpointMethod, null);
  }

  @Override
  public Aggregation toAggregation() {
    // Passing null as the interface means the result never carries one, even when the class is
    // anonymous.
    return LambdaAggregator.makeMethodAggregation(this.endpointClass, this.endpointMethod, null);
  }
}
