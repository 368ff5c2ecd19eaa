package com.talnolio.xrebel.sdk.io.httpcore4;

import com.talnolio.xrebel.sdk.io.http.XrIoHttpRequest;

/**
 * Takes over finished HttpCore 4 requests it accepts (for example DynamoDB calls), instead of
 * them being reported as plain HTTP calls.
 */
public interface HttpCore4Handler {

  boolean accepts(XrIoHttpRequest request);

  void handle(XrIoHttpRequest request);
}
