/*
 * Runs IOManager inside a request context that CurrentSinks opens before each test and closes
 * after it. The manager helper builds an IOManager from setting pairs over the default
 * configuration, with no stack snapshots and with absent optional parts. Queries reach it through
 * add, and getIOEvents reads back the current request's queries through an identity converter. The
 * tests cover the query_limit cap, the merging of repeats that include_all_io switches off, and
 * how a SqlDBIOQuery created while an ORM context is open is tied to that context's operation.
 */
package com.talnolio.xrebel.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.com.google.common.base.Supplier;
import com.talnolio.xhub.agent.bundled.com.google.common.util.concurrent.Futures;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.conf.InMemoryConfiguration;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.OrmContext;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.OrmIOQuery;
import com.talnolio.xrebel.sdk.io.SqlDBIOQuery;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;
import com.talnolio.xrebel.sql.ProcessingInfo;
import com.talnolio.xrebel.traces.StackSnapshot;
import com.talnolio.xrebel.traces.sdk.StackProvider;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The IO queries a request keeps: the query limit, merging of repeats, and the link to an ORM operation. */
public class IOManagerTest {

  /**
   * Context of the running test; replaced in the middle of repeatsAreMergedUnlessAllIoIsIncluded.
   */
  private RequestContext request;

  @Before
  public void startRequest() {
    // Pushes a new HTTP request context built by the supplier and returns it, for the matching
    // stop.
    request = CurrentSinks.start(ContextType.HTTP, new Supplier<RequestContext>() {
      @Override
      public RequestContext get() {
        return RequestContext.createHttpRequestContext("GET", "/q", "", "127.0.0.1", 8080, null, null, 0, false, null, null);
      }
    });
  }

  @After
  public void stopRequest() {
    CurrentSinks.stop(request);
  }

  @Test
  public void queriesBeyondTheLimitAreDropped() {
    // With a limit of 2, the first two queries added are kept and the third is dropped;
    // include_all_io keeps merging out of the picture.
    IOManager io = manager("xrebel.io.query_limit", "2", "xrebel.include_all_io", "true");
    io.add(sql("SELECT 1"));
    io.add(sql("SELECT 2"));
    io.add(sql("SELECT 3"));
    assertEquals("[SELECT 1, SELECT 2]", bodies(io).toString());
  }

  @Test
  public void repeatsAreMergedUnlessAllIoIsIncluded() {
    IOManager merging = manager();
    merging.add(sql("SELECT * FROM people"));
    merging.add(sql("SELECT * FROM people"));
    // Default settings merge repeats: one query with a count of 2.
    List<IOQuery> kept = merging.getIOEvents(request, identity());
    assertEquals(1, kept.size());
    assertEquals(2, kept.get(0).totalCount.get());

    // A fresh request, so the second manager starts from an empty context.
    stopRequest();
    startRequest();
    IOManager all = manager("xrebel.include_all_io", "true");
    all.add(sql("SELECT * FROM people"));
    all.add(sql("SELECT * FROM people"));
    // With include_all_io on, each run stays a separate query.
    assertEquals(2, all.getIOEvents(request, identity()).size());
  }

  @Test
  public void sqlRunInsideAnOrmOperationIsLinkedToIt() {
    // The ORM operation itself; its own ormQuery stays null, as the last assertion checks.
    final OrmIOQuery operation = new OrmIOQuery(IOEvent.EventType.hibernate, 0L, "from Person", "from Person", "SessionImpl", "list", null);
    // Opens an ORM context nested in the request.
    OrmContext orm = CurrentSinks.start(ContextType.ORM, new Supplier<OrmContext>() {
      @Override
      public OrmContext get() {
        return new OrmContext(operation);
      }
    });
    // hasIO stays false until a SQL query is created inside the context.
    assertFalse(orm.hasIO);
    // Only constructing the query is enough to link it: it is never added to a manager.
    SqlDBIOQuery inside = sql("select * from person");
    // Once the context is stopped, queries created later are not linked.
    CurrentSinks.stop(orm);
    SqlDBIOQuery after = sql("select * from person");

    assertTrue(orm.hasIO);
    assertTrue(inside.ormQuery == operation);
    assertEquals(null, after.ormQuery);
    assertEquals(null, operation.ormQuery);
  }

  private static IOManager manager(String... settings) {
    Properties properties = new Properties();
    // Reads key and value pairs; an odd number of arguments would throw
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < settings.length; i += 2) {
      properties.setProperty(settings[i], settings[i + 1]);
    }
    RebelConfiguration conf = new RebelConfiguration(new InMemoryConfiguration(properties), new File(System.getProperty("java.io.tmpdir")));
    StackProvider noStack = new StackProvider() {
      @Override
      public StackSnapshot getStackSnapshot() {
        return null;
      }
    };
    // Three absent optionals, so none of those parts is used.
    return new IOManager(conf, noStack, Optional.absent(), Optional.absent(), Optional.absent());
  }

  private List<String> bodies(IOManager io) {
    List<String> bodies = new java.util.ArrayList<>();
    for (IOQuery q : io.getIOEvents(request, identity())) {
      bodies.add(q.body);
    }
    // Sorted so the assertions do not rely on retrieval order.
    Collections.sort(bodies);
    return bodies;
  }

  private static ProtocolConverter<IOQuery, IOQuery> identity() {
    return new ProtocolConverter<IOQuery, IOQuery>() {
      @Override
      public IOQuery toProtocolObject(IOQuery source, RequestContext context) {
        // Returns each query unchanged, so the tests read the IOQuery objects themselves.
        return source;
      }
    };
  }

  private static SqlDBIOQuery sql(String text) {
    // A duration of 1000 ns, 0 rows, and an empty list of table names.
    return new SqlDBIOQuery(IOEvent.EventType.sql, null, new TimeMeasurement(System.currentTimeMillis(), 1000L),
        Futures.immediateFuture(Collections.<String>emptyList()), text, null, "h2", null, new ProcessingInfo(0));
  }
}
