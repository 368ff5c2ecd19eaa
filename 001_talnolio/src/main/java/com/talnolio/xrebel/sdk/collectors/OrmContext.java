package com.talnolio.xrebel.sdk.collectors;

import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.OrmIOQuery;

/**
 * Open while an ORM operation runs on a thread. IO queries created meanwhile are linked to the
 * operation's query, and only an operation that did IO is reported.
 */
public class OrmContext extends CollectorContext {

  public final OrmIOQuery ormQuery;
  public volatile boolean hasIO;

  public OrmContext(OrmIOQuery ormQuery) {
    this.ormQuery = ormQuery;
  }

  /**
   * Links the query to the innermost ORM operation open on this thread. ORM queries themselves are
   * not IO and are left unlinked.
   */
  public static void linkQuery(IOQuery query) {
    if (query instanceof OrmIOQuery) {
      return;
    }
    OrmContext context = CurrentSinks.get(ContextType.ORM);
    if (context != null) {
      query.ormQuery = context.ormQuery;
      context.hasIO = true;
    }
  }
}
