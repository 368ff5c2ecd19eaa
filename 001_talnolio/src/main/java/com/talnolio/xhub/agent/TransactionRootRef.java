/*
 * A transaction root id paired with its warmup flag, passed on to outgoing calls.
 */
package com.talnolio.xhub.agent;

import java.util.UUID;

public class TransactionRootRef {
  public final UUID requestId;
  public final boolean warmup;

  public TransactionRootRef(UUID requestId, boolean warmup) {
    this.requestId = requestId;
    this.warmup = warmup;
  }
}
