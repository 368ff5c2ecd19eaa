/*
 * Returns the IO events of a request context, each converted from an IOQuery to the caller's type
 * T by the given converter.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;

import java.util.List;

public interface IOProvider {
  <T> List<T> getIOEvents(RequestContext context, ProtocolConverter<IOQuery, T> converter);
}
