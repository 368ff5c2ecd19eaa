/*
 * Immutable holder for one entry-point setting whose name may be absent.
 */
package com.talnolio.xrebel.profilingconf;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;

public final class EntryPointConfig {
  public final Optional<EntryPointName> entryPoint;

  public EntryPointConfig(Optional<EntryPointName> entryPoint) {
    this.entryPoint = entryPoint;
  }
}
