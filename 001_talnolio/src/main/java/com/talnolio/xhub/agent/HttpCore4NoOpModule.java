/*
 * A module whose HttpCore4Module methods all do nothing, so callers can invoke hooks without a
 * null check.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.sdk.io.http.XrIoHttpRequest;
import com.talnolio.xrebel.sdk.io.httpcore4.HttpCore4Module;

import java.io.IOException;

public final class HttpCore4NoOpModule implements HttpCore4Module {

  @Override
  public XrIoHttpRequest getWrapper(Object wrapper) {
    // Returning null means HttpCore4ClientProcessor's injected code attaches a null request to the
    // responses it links.
    return null;
  }

  @Override
  public void beforeSendRequest(Object wrapper, Object context) {}

  @Override
  public void afterSendRequest(Object wrapper, Object result, Object context) {}

  @Override
  public void beforeReceiveResponse(Object context) {}

  @Override
  public void afterReceiveResponse(Object wrapper, Object context) {}

  @Override
  public void onError(Object wrapper, Object context, IOException e) {}
}
