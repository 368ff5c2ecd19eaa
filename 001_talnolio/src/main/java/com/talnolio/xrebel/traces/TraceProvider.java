/*
 * Looks up the filtered trace recorded for a request context.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.sdk.collectors.RequestContext;

public interface TraceProvider {

  FilteredTrace getTrace(RequestContext requestContext);

}
