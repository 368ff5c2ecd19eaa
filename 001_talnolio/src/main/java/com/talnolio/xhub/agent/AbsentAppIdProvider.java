/*
 * Stateless singleton supplier whose get returns an absent Optional every time; AppModule hands it
 * to the discovery provider when app auto-discovery is on, so no configured app id is used.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;

final class AbsentAppIdProvider implements OptionalSupplier
{
  private static final AbsentAppIdProvider INSTANCE = new AbsentAppIdProvider();
  
  private AbsentAppIdProvider() {}
  
  @Override
  public Optional get() { return Optional.absent(); }
  
  public static OptionalSupplier getInstance() {
    return INSTANCE;
  }
}
