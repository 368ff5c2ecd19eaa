package com.talnolio.xrebel.sdk.collectors;

import com.talnolio.xrebel.traces.RootMethodInfo;

/**
 * Told when a request context starts and when it stops.
 */
public interface RequestContextListener {
  void onContextStarted(RequestContext context, RootMethodInfo rootMethodInfo);

  void onContextStopped(RequestContext context);
}
