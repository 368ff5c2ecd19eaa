/*
 * Feeds SqlDBIOQuery objects into a QueryCollector and checks which are merged. add returns true
 * when it keeps a query as new and false when it merges the query into one already held. getAll
 * and count then reflect only the kept queries. A merged query accumulates count, rows and
 * duration totals on the first instance.
 */
package com.talnolio.xhub.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnolio.xhub.agent.bundled.com.google.common.util.concurrent.Futures;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.SqlDBIOQuery;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.sql.ProcessingInfo;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/** With useQueryCollector, repeats of one statement of about the same duration become one query. */
public class QueryCollectorTest {

  @Test
  public void repeatsOfSimilarDurationMergeIntoTheFirst() {
    QueryCollector collector = new QueryCollector();
    // The first run: 1 ms and 3 rows.
    SqlDBIOQuery first = query("SELECT * FROM people WHERE id = ?", 1, 3);
    assertTrue(collector.add(first));
    // Same SQL and same 1 ms, with 2 rows: merged, so add returns false.
    assertFalse(collector.add(query("SELECT * FROM people WHERE id = ?", 1, 2)));

    Collection<IOQuery> all = collector.getAll();
    assertEquals(1, all.size());
    assertEquals(1, collector.count());
    IOQuery merged = all.iterator().next();
    // Reference equality: the first object is kept and updated, not a copy.
    assertTrue(merged == first);
    // Totals: 2 runs, 3 + 2 = 5 rows, and 1 + 1 = 2 ms, counted in nanoseconds.
    assertEquals(2, merged.totalCount.get());
    assertEquals(5, merged.totalRows.get());
    assertEquals(TimeUnit.MILLISECONDS.toNanos(2), merged.totalDuration.get());
  }

  @Test
  public void otherStatementsAndOtherDurationBucketsStayApart() {
    QueryCollector collector = new QueryCollector();
    assertTrue(collector.add(query("SELECT * FROM people", 1, 0)));
    assertTrue(collector.add(query("SELECT * FROM pets", 1, 0)));
    // 1 ms and 100 ms fall in different duration buckets
    assertTrue(collector.add(query("SELECT * FROM people", 100, 0)));

    List<String> bodies = new ArrayList<>();
    for (IOQuery q : collector.getAll()) {
      bodies.add(q.body);
      // Nothing merged, so each query keeps a count of 1.
      assertEquals(1, q.totalCount.get());
    }
    // Sorted so the check does not rely on the order getAll returns.
    Collections.sort(bodies);
    assertEquals(3, collector.count());
    assertEquals("[SELECT * FROM people, SELECT * FROM people, SELECT * FROM pets]", bodies.toString());
  }

  private static SqlDBIOQuery query(String sql, long millis, int rows) {
    // Start time in wall-clock milliseconds, duration in nanoseconds.
    TimeMeasurement time = new TimeMeasurement(System.currentTimeMillis(), TimeUnit.MILLISECONDS.toNanos(millis));
    // The table-name future is already complete with an empty list; the driver is "h2", and
    // ProcessingInfo carries the row count.
    return new SqlDBIOQuery(IOEvent.EventType.sql, null, time, Futures.immediateFuture(Collections.<String>emptyList()),
        sql, null, "h2", null, new ProcessingInfo(rows));
  }
}
