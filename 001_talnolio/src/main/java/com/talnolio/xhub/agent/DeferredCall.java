/*
 * Wraps an AppDiscoveryTask and a SourceKey into a Callable. AppDiscoveryTask.discoverNow then
 * runs with them only when whoever holds the Callable calls it.
 */
package com.talnolio.xhub.agent;

import java.util.concurrent.Callable;

final class DeferredCall implements Callable {
  private final AppDiscoveryTask task;
  private final SourceKey request;

  private DeferredCall(final AppDiscoveryTask task, final SourceKey request) {
    this.task = task;
    this.request = request;
  }

  @Override
  public Object call() throws Exception {
    return AppDiscoveryTask.discoverNow(this.task, this.request);
  }

  public static Callable of(final AppDiscoveryTask task, final SourceKey request) {
    return new DeferredCall(task, request);
  }
}
