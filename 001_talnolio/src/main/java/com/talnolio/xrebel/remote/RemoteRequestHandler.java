/*
 * Declares one callback that receives the request context together with the wrapped servlet
 * request and response.
 */
package com.talnolio.xrebel.remote;

import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;

public interface RemoteRequestHandler {

	public void handleRequest(RequestContext rc, XrHttpServletRequest xreq, XrHttpServletResponse xresp);

}
