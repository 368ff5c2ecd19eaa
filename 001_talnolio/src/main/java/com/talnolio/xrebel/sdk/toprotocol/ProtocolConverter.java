package com.talnolio.xrebel.sdk.toprotocol;

import com.talnolio.xrebel.sdk.collectors.RequestContext;

/**
 * Turns one collected object of a request context into its wire-protocol form.
 */
public interface ProtocolConverter<S, T> {
  T toProtocolObject(S source, RequestContext context);
}
