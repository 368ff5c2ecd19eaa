/*
 * Request data for an endpoint identified only by a class name and a method name. Those same two
 * values feed both the reported source info and the event summary, while the id and timing come
 * from RequestData.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xhub.agent.bundled.protocol.mappings.EventMapping;
import com.talnolio.xhub.agent.bundled.protocol.summaries.CustomEndpointSummary;
import com.talnolio.xhub.agent.bundled.protocol.summaries.EventSummary;
import com.talnolio.xrebel.sdk.protocol.source.CustomEndpointInfo;
import com.talnolio.xrebel.sdk.protocol.source.SourceInfo;

public class CustomEndpointData extends RequestData {

  public final String endpointClass;
  public final String endpointMethod;

  public CustomEndpointData(final String endpointClass, final String endpointMethod) {
    this.endpointClass = endpointClass;
    this.endpointMethod = endpointMethod;
  }

  @Override
  public SourceInfo toSourceInfo() {
    return new CustomEndpointInfo(endpointClass, endpointMethod);
  }

  @Override
  public EventSummary getSummary(EventMapping mapping) {
    return new CustomEndpointSummary(endpointClass, endpointMethod, mapping);
  }

}
