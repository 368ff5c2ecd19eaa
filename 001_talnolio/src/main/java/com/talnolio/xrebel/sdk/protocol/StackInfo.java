/*
 * Identifies one ORM query or call recorded by ORMCollector. It holds a UUID, whether it is a Call
 * or a Query, whether it came through JPA or Hibernate, and the raw and processed query text.
 */
package com.talnolio.xrebel.sdk.protocol;

import com.talnolio.xhub.agent.StringHashes;

import java.util.UUID;

public final class StackInfo {

  public static enum StackInfoKind {
    Call, Query
  }

  public static enum StackInfoType {
    JPA,
    Hibernate,
  }

  public final UUID ormQueryId;

  public final StackInfoKind kind;

  public final StackInfoType type;

  /** Query as registered. */
  public final String rawQuery;

  /** Processed query. */
  public final String processedQuery;

  /** Hash of the raw query. */
  public final String queryHash;

  private StackInfo() {
    this.ormQueryId = null;
    this.kind = null;
    this.type = null;
    this.rawQuery = null;
    this.processedQuery = null;
    this.queryHash = null;
  }

  public StackInfo(UUID ormQueryId, StackInfoKind kind, StackInfoType type, String rawQuery, String processedQuery) {
    this.ormQueryId = ormQueryId;
    this.kind = kind;
    this.type = type;
    this.rawQuery = rawQuery;
    this.processedQuery = processedQuery;
    // Unlike IOQueryData, rawQuery is kept untrimmed, and the hash is taken from that same text.
    this.queryHash = StringHashes.hash(rawQuery);
  }

  @Override
  public String toString() {
    // Prints the raw query, which may be null.
    return this.rawQuery;
  }
}
