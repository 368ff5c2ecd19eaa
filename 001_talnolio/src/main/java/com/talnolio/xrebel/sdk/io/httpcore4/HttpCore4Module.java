package com.talnolio.xrebel.sdk.io.httpcore4;

import com.talnolio.xrebel.sdk.io.http.XrIoHttpRequest;

import java.io.IOException;

/**
 * Hooks called from the instrumented HttpCore 4 classes. wrapper is the client's request object,
 * context its HttpContext.
 */
public interface HttpCore4Module {

  XrIoHttpRequest getWrapper(Object wrapper);

  void beforeSendRequest(Object wrapper, Object context);

  void afterSendRequest(Object wrapper, Object result, Object context);

  void beforeReceiveResponse(Object context);

  void afterReceiveResponse(Object wrapper, Object context);

  void onError(Object wrapper, Object context, IOException e);
}
