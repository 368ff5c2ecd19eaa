/*
 * Wraps the identity once and returns that same Optional on each call. Optional.of rejects a null
 * identity with a NullPointerException.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;

/**
 * Always supplies the configured application identity.
 */
public class FixedAppIdSupplier implements OptionalSupplier {

  private final Optional<AppIdentity> identity;

  public FixedAppIdSupplier(AppIdentity identity) {
    this.identity = Optional.of(identity);
  }

  @Override
  public Optional<AppIdentity> get() {
    return identity;
  }
}
