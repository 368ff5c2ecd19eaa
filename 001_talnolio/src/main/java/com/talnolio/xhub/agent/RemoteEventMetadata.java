/*
 * Holds the identifiers read from an incoming traced request: the transaction root, the caller's
 * event id and the warmup flag.
 */
package com.talnolio.xhub.agent;

import java.util.UUID;

public class RemoteEventMetadata {
  public final UUID transactionRootId;
  public final UUID eventId;
  public final boolean warmup;

  public RemoteEventMetadata(UUID transactionRootId, UUID eventId, boolean warmup) {
    this.transactionRootId = transactionRootId;
    this.eventId = eventId;
    this.warmup = warmup;
  }

  /**
   * Drops the event id and keeps only the root id and warmup flag for propagation on outgoing
   * calls.
   */
  public TransactionRootRef toEventTraceInfo() {
    return new TransactionRootRef(this.transactionRootId, this.warmup);
  }

}
