package com.talnolio.xhub.agent;

import java.util.concurrent.Callable;

/**
 * Delays the version discovery for key until call, so it runs on whichever thread calls it.
 */
final class ResourceCallable implements Callable {
  private final VersionDiscoveringProvider owner;
  private final SourceKey key;

  private ResourceCallable(final VersionDiscoveringProvider owner, final SourceKey key) {
    this.owner = owner;
    this.key = key;
  }

  @Override
  public Object call() throws Exception {
    return VersionDiscoveringProvider.discoverVersion(owner, key);
  }

  public static Callable create(final VersionDiscoveringProvider owner, final SourceKey key) {
    return new ResourceCallable(owner, key);
  }
}
