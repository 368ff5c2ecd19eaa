/*
 * Base record for one captured I/O operation: its id, event type, start timestamp, duration,
 * trimmed title, body, driver name and stack. Both constructors end by registering the object
 * through OrmContext.linkQuery. That call runs before the subclass constructor body, so subclass
 * fields are still unset when it happens. Subclasses must define equals and hashCode. The count
 * starts at 1 and the duration and row totals at 0; these, along with the ORM link, exception and
 * row count, are mutable fields shared across threads.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xhub.agent.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xrebel.sdk.collectors.OrmContext;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.util.UUIDProvider;
import com.talnolio.xrebel.traces.StackSnapshot;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public abstract class IOQuery {

  public final UUID queryId;
  public final IOEvent.EventType type;
  public final long timestamp;
  
  /**
   * Volatile and non-final, unlike the identity fields, so it can change after construction.
   */
  public volatile long duration;
  public final String title;
  public final String body;
  
  public final String driverName;
  public IOEvent protocolObject;
  public volatile boolean includedInStats = false;
  
  public final StackSnapshot stack;

  public volatile OrmIOQuery ormQuery;

  public volatile Exception exception;
  public volatile int numRowsProcessed;

  public final AtomicInteger totalCount = new AtomicInteger(1);
  public final AtomicLong totalDuration = new AtomicLong(0L);
  public final AtomicInteger totalRows = new AtomicInteger(0);

  public IOQuery(IOEvent.EventType type, long time, long duration, String title, String body, StackSnapshot snapshot, String driver) {
    this(UUIDProvider.generate(), type, time, duration, title, body, snapshot, driver);
  }

  protected IOQuery(UUID queryId, IOEvent.EventType type, long time, long duration, String title, String body, StackSnapshot snapshot, String driver) {
    this.queryId = queryId;
    this.type = type;
    this.timestamp = time;
    this.duration = duration;
    // Surrounding whitespace is removed, and a null title stays null.
    this.title = title != null ? title.trim() : null;
    this.body = body;
    this.stack = snapshot;
    this.driverName = driver;

    // The object is not fully built at this point, because fields assigned in subclass
    // constructors, such as statement or methodCall, are still null.
    OrmContext.linkQuery(this);
  }


  @Override
  public abstract int hashCode();

  @Override
  public abstract boolean equals(Object o);

  @Override
  public String toString() {
    // StringUtils.abbreviate returns null for a null title, so subclasses that pass a null title
    // print null here.
    return StringUtils.abbreviate(title, 250);
  }
}
