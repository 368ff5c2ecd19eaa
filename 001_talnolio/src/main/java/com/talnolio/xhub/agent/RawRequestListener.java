/*
 * Makes every raw request call the remote event listener's awaitConfig; the other two callbacks do
 * nothing. RequestIntegrationGuiceModule places this listener ahead of all others.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.sdk.request.RequestListener;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.traces.RootMethodInfo;

public class RawRequestListener implements RequestListener {

  private final RemoteEventListener remoteEventListener;

  @Inject
  public RawRequestListener(RemoteEventListener remoteEventListener) {
    this.remoteEventListener = remoteEventListener;
  }

  @Override
  public void rawRequest(XrServletContext xrServletContext, XrHttpServletRequest xrHttpServletRequest, XrHttpServletResponse xrHttpServletResponse) {
    // Runs once per raw request; how long it waits is decided by RemoteEventListener.
    remoteEventListener.awaitConfig();
  }

  @Override
  public void beforeRequest(XrServletContext xrServletContext, XrHttpServletRequest xrHttpServletRequest, RootMethodInfo rootMethodInfo) { }

  @Override
  public void requestFinally() { }
}
