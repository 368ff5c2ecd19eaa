/*
 * When a request context starts, resolves app info for the context's app source through
 * AgentRuntime. It stores that info and the runtime as RequestMetadata, keyed by the
 * RequestMetadata class. Stopping a context does nothing.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.RequestContextListener;
import com.talnolio.xrebel.traces.RootMethodInfo;

@Singleton
public class RequestContextInitializer implements RequestContextListener {

  private final AgentRuntime resolver;

  @Inject
  public RequestContextInitializer(AgentRuntime resolver) {
    this.resolver = resolver;
  }

  @Override
  public void onContextStarted(RequestContext context, RootMethodInfo rootMethodInfo) {
    context.putMetadata(RequestMetadata.class, new RequestMetadata(resolver.resolveInfo(context.appSourceInfo), resolver));
  }

  @Override
  public void onContextStopped(RequestContext context) {}
}
