/*
 * Aggregation for HTTP entry points: a sorted set of methods and a path, tagged with the http
 * type.
 */
package com.talnolio.xhub.agent.bundled.protocol.aggregation;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.SortedSet;

@JsonPropertyOrder({"type", "methods", "path"})
public class HttpAggregation extends Aggregation {

  // Being a SortedSet, the methods print and serialize in sorted order, for example [GET, POST].
  public final SortedSet<String> methods;

  public final String path;

  // Passes a null type to the base class.
  private HttpAggregation() {
    super(null);
    this.methods = null;
    this.path = null;
  }

  public HttpAggregation(final SortedSet<String> methods, final String path) {
    super(AggregationType.http);
    this.methods = methods;
    this.path = path;
  }

  @Override
  public String toString() {
    return "HttpAggregation {" +
        "methods=" + methods +
        ", path='" + path + '\'' +
        '}';
  }

}
