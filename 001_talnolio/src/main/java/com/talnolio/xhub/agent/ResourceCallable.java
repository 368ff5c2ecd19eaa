package com.talnolio.xhub.agent;

import java.util.concurrent.Callable;

/**
 * Delays owner.load0(key) until call, so the loading runs on whichever thread calls it.
 */
final class ResourceCallable implements Callable {
  private final AppHost owner;
  private final SourceKey key;

  private ResourceCallable(final AppHost owner, final SourceKey key) {
    this.owner = owner;
    this.key = key;
  }

  @Override
  public Object call() throws Exception {
    return owner.load0(key);
  }

  public static Callable create(final AppHost owner, final SourceKey key) {
    return new ResourceCallable(owner, key);
  }
}
