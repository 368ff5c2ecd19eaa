/*
 * Records a SQL query, or through the hbase factory an HBase command, as an IOQuery with prepare
 * time, bind parameters, processing info and a future list of table names. Equality and hash use
 * only the body, which holds the query text, so the same SQL run with different parameters,
 * timings or results compares equal.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xhub.agent.bundled.com.google.common.util.concurrent.Futures;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.sql.ProcessingInfo;
import com.talnolio.xrebel.traces.StackSnapshot;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public class SqlDBIOQuery extends IOQuery {

  private static final Logger log = LoggerFactory.getLogger("IO");

  public final Map<String, String> params;
  public final TimeMeasurement prepareTime;
  public final ProcessingInfo processingInfo;
  public final Future<List<String>> tableNames;

  public SqlDBIOQuery(IOEvent.EventType type, TimeMeasurement prepareTime, TimeMeasurement queryTime, Future<List<String>> tableNames,
                      String query, StackSnapshot stack, String driver, Map<String, String> params, ProcessingInfo processingInfo) {
    // The query goes into the body and the title stays null. For SQL queries built here, the
    // inherited toString therefore returns null.
    super(type, queryTime.startTimeInMillis, queryTime.durationInNanos, null, query, stack, driver);
    // processingInfo must be non-null, or this line throws NullPointerException before any field
    // is set.
    this.numRowsProcessed = processingInfo.state;
    this.processingInfo = processingInfo;
    this.params = params;
    this.prepareTime = prepareTime;
    this.tableNames = tableNames;
  }

  private SqlDBIOQuery(TimeMeasurement time, String query, StackSnapshot stack, String driver) {
    // Here the query is both title and body, the row count is 0, and params and prepareTime are
    // null. The table names come from an already completed future of an empty list, so
    // getTableNames returns at once.
    super(IOEvent.EventType.hbase, time.startTimeInMillis, time.durationInNanos, query, query, stack, driver);
    this.numRowsProcessed = 0;
    this.processingInfo = new ProcessingInfo(0);
    this.params = null;
    this.prepareTime = null;
    this.tableNames = Futures.immediateFuture(Collections.<String>emptyList());
  }

  public static SqlDBIOQuery hbase(TimeMeasurement time, String query, StackSnapshot stack, String driver) {
    return new SqlDBIOQuery(time, query, stack, driver);
  }

  public List<String> getTableNames() {
    try {
      // Waits with no timeout until the future completes. Any exception, including an interruption
      // or a failed computation, is logged and turns into an empty list.
      return tableNames.get();
    } catch (Exception e) {
      log.error("Failed to get table names", e);
      return Collections.emptyList();
    }
  }

  @Override
  public int hashCode() {
    // A null body hashes to 0, and two queries with null bodies compare equal.
    return body != null ? body.hashCode() : 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o != null && getClass() == o.getClass())) return false;

    SqlDBIOQuery sqlDBIOQuery = (SqlDBIOQuery) o;
    return body != null ? body.equals(sqlDBIOQuery.body) : sqlDBIOQuery.body == null;
  }


}
