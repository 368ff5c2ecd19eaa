/*
 * Callbacks a request integration can receive: the raw servlet request and response, a point
 * before handling with its root method info, and a final notification.
 */
package com.talnolio.xrebel.sdk.request;

import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.traces.RootMethodInfo;

public interface RequestListener {
    void rawRequest(XrServletContext context, XrHttpServletRequest request, XrHttpServletResponse response);
    void beforeRequest(XrServletContext context, XrHttpServletRequest request, RootMethodInfo rootMethodInfo);
    void requestFinally();
}
