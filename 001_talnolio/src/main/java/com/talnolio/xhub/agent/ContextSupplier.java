/*
 * Supplier that calls the owning provider's resolveAppInfo each time get is invoked, so that work
 * runs on demand rather than at construction.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Supplier;

final class ContextSupplier implements Supplier {
  private final VersionDiscoveringProvider owner;

  private ContextSupplier(final VersionDiscoveringProvider owner) {
    this.owner = owner;
  }

  @Override
  public Object get() {
    return owner.resolveAppInfo();
  }

  public static Supplier create(final VersionDiscoveringProvider owner) {
    return new ContextSupplier(owner);
  }

}
