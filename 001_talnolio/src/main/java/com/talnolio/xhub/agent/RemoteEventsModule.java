/*
 * Guice module for the remote-events plugin type that binds the remote request handler, the
 * web-service call listener and the remote event service utilities.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.multibindings.OptionalBinder;
import com.talnolio.xrebel.modules.PluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.remote.RemoteRequestHandler;
import com.talnolio.xrebel.remote.sdk.RemoteEventServiceUtils;
import com.talnolio.xrebel.sdk.io.http.WebServiceCallListener;

public class RemoteEventsModule extends PluginModule {

  public RemoteEventsModule() {
    super(XRebelPluginType.REMOTE_EVENTS);
  }

  @Override
  protected void configure() {
    bind(RemoteRequestHandler.class).to(RemoteEventHandler.class);
    bind(WebServiceCallListener.class).to(WebServiceCallTracer.class);
    bind(RemoteEventServiceUtils.class);

    // Also declares the handler as an optional binding, so it can be injected as optional.
    OptionalBinder.newOptionalBinder(binder(), RemoteRequestHandler.class);
  }
}
