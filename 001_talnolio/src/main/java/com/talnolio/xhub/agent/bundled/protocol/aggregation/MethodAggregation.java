/*
 * Aggregation naming an endpoint class, method and interface, tagged with the method type.
 * MessageAggregation also embeds it as its consumer, so its toString appears nested inside that
 * class's toString output.
 */
package com.talnolio.xhub.agent.bundled.protocol.aggregation;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Orders the JSON as type, class, method, interface, which differs from the constructor's
 * assignment order.
 */
@JsonPropertyOrder({"type", "endpointClass", "endpointMethod", "endpointInterface"})
public class MethodAggregation extends Aggregation {

  public final String endpointClass;

  public final String endpointMethod;

  public final String endpointInterface;

  // Protected rather than private, unlike the sibling aggregations, so subclasses can also use
  // this null-type constructor.
  protected MethodAggregation() {
    super(null);
    this.endpointClass = null;
    this.endpointInterface = null;
    this.endpointMethod = null;
  }

  // Arguments go in the order class, method, interface; swapping the two string names would store
  // them silently in the wrong fields.
  public MethodAggregation(final String endpointClass, final String endpointMethod, final String endpointInterface) {
    super(AggregationType.method);
    this.endpointClass = endpointClass;
    this.endpointMethod = endpointMethod;
    this.endpointInterface = endpointInterface;
  }

  // Quotes each string, so a null value prints as 'null' and cannot be told apart from the text
  // "null".
  @Override
  public String toString() {
    return "MethodAggregation {" +
        "endpointClass='" + endpointClass + '\'' +
        ", endpointMethod='" + endpointMethod + '\'' +
        ", endpointInterface='" + endpointInterface + '\'' +
        '}';
  }

}
