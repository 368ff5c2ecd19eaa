/*
 * Records an outgoing HTTP call, keeping the method, URL and body in a MutableHttpQueryInfo, which
 * alone decides equality and hashing. Unlike most subclasses, it takes its query id from the
 * caller.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xhub.agent.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.traces.StackSnapshot;

import java.util.UUID;

public class HttpIOQuery extends IOQuery {
  
  public final MutableHttpQueryInfo httpQueryInfo;
  /**
   * The constructor leaves this null, and the field is public and mutable.
   */
  public UUID remoteContextId;

  public HttpIOQuery(UUID queryId, long time, long duration, String method, String url, String body, StackSnapshot snapshot, String driver) {
    // The title is the method followed by the url. The body is kept only in httpQueryInfo.
    super(queryId, IOEvent.EventType.http, time, duration, method + " " + url, null, snapshot, driver);

    this.httpQueryInfo = new MutableHttpQueryInfo(method, url, body);
  }
  
  @Override
  public String toString() {
    // Truncates the title to 250 characters with StringUtils.abbreviate, then appends the response
    // code and message as they stand in the mutable info when the method is called.
    return StringUtils.abbreviate(title, 250) + " " + this.httpQueryInfo.responseCode + " " + this.httpQueryInfo.responseMessage;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o != null && getClass() == o.getClass())) return false;

    HttpIOQuery query = (HttpIOQuery) o;
    return httpQueryInfo.equals(query.httpQueryInfo);
  }

  @Override
  public int hashCode() {
    return httpQueryInfo.hashCode();
  }
}
