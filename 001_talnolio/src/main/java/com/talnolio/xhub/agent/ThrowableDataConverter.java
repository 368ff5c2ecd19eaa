/*
 * Converts every ThrowableData element of a request context into protocol objects with the given
 * converter, keeping the context's element order.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.ThrowableData;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class ThrowableDataConverter {
  /**
   * Returns an empty list when the context holds no ThrowableData; each element is converted with
   * the same context.
   */
  public <T> List<T> convertThrowables(RequestContext requestContext, ProtocolConverter<ThrowableData, T> converter) {
    List<T> protocolObjects = new ArrayList<T>();
    for (ThrowableData throwableData : requestContext.getElements(ThrowableData.class)) {
      protocolObjects.add(converter.toProtocolObject(throwableData, requestContext));
    }
    return protocolObjects;
  }
}
