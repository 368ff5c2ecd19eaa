/*
 * Each test opens an HTTP request context, builds an ORMCollector over a real IOManager, and then
 * follows one sequence. It registers an ORM operation (an HQL query, a JPA call or a Hibernate
 * call), adds SQL events to the IOManager with runSql while that operation is open, and closes the
 * operation with doneCall. It then reads back the request's events with queries(). The collector
 * and the SQL share one IOManager, so the SQL and the ORM query land in the same event list. The
 * request context is started before the collector is built and stopped after every test.
 */
package com.talnolio.xrebel.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnolio.xhub.agent.SqlPlaceholderReplacer;
import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.com.google.common.base.Supplier;
import com.talnolio.xhub.agent.bundled.com.google.common.util.concurrent.Futures;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.conf.InMemoryConfiguration;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.orm.sdk.ORMCollector;
import com.talnolio.xrebel.orm.sdk.XrORMQueryParams;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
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
import com.talnolio.xrebel.util.LogObfuscator;
import com.talnolio.xrebel.util.tuple.Pair;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * ORM operations as the Hibernate and JPA processors report them: an operation that ran SQL becomes
 * an ORM query with its parameters filled in and its SQL linked to it; one without SQL is dropped.
 */
public class OrmCollectorTest {

  /**
   * The context CurrentSinks.start returns; stop must end this same one, and queries() reads the
   * events stored for it.
   */
  private RequestContext request;
  private IOManager io;
  private ORMCollector orm;

  @Before
  public void start() {
    // The supplier builds a GET request for "/orm"; its other arguments are empty, zero, false or
    // null.
    request = CurrentSinks.start(ContextType.HTTP, new Supplier<RequestContext>() {
      @Override
      public RequestContext get() {
        return RequestContext.createHttpRequestContext("GET", "/orm", "", "127.0.0.1", 8080, null, null, 0, false, null, null);
      }
    });
    // Only these two keys are set; every other setting takes the in-memory configuration's
    // default, and the system temp directory is passed as the File argument.
    Properties properties = new Properties();
    properties.setProperty("xrebel.request.finisher", "false");
    properties.setProperty("xrebel.include_all_io", "true");
    RebelConfiguration conf = new RebelConfiguration(new InMemoryConfiguration(properties), new File(System.getProperty("java.io.tmpdir")));
    // Stack snapshots for recorded events come from this provider, so every event here gets null
    // as its snapshot.
    StackProvider noStack = new StackProvider() {
      @Override
      public StackSnapshot getStackSnapshot() {
        return null;
      }
    };
    // The three trailing collaborators are absent.
    io = new IOManager(conf, noStack, Optional.absent(), Optional.absent(), Optional.absent());
    // The ORMInfoBuilder gets the same IOManager as the collector, which is how an ORM query and
    // the SQL run under it reach one event list.
    orm = new ORMCollector(io, new ORMInfoBuilder(new SqlPlaceholderReplacer(new LogObfuscator(false)), io), null, conf);
  }

  @After
  public void stop() {
    CurrentSinks.stop(request);
  }

  @Test
  public void hqlQueryWithItsSqlHasItsParametersFilledIn() {
    // LinkedHashMap keeps the parameters in insertion order; the second element of each Pair is
    // left null.
    Map<String, Pair<Object, Object>> named = new LinkedHashMap<>();
    named.put("name", new Pair<Object, Object>("Ann", null));
    Map<String, List<Pair<Object, Object>>> lists = new LinkedHashMap<>();
    // The list parameter for ":ids" is expected to render as "[{mark}1{/mark}, {mark}2{/mark}]"
    // inside the query's own parentheses.
    lists.put("ids", Arrays.asList(new Pair<Object, Object>(1, null), new Pair<Object, Object>(2, null)));
    // The positional value 30 is expected to fill the trailing "?".
    XrORMQueryParams params = new XrORMQueryParams(
        Collections.singletonList(new Pair<Object, Object>(30, null)), named, lists);

    // The text contains a line holding only spaces; the expected title below keeps a single "\n"
    // in its place. Returning true marks this as the outermost ORM operation.
    assertTrue(orm.registerHQLQuery("from Person p\n  \nwhere p.name = :name and p.id in (:ids) and p.age > ?", "org.hibernate.internal.QueryImpl", "list", params));
    // Added while the HQL operation is open, so this SQL is expected to be linked to it.
    SqlDBIOQuery sql = runSql("select * from person where name = ? and id in (?, ?) and age > ?");
    orm.doneCall();

    // Two events: the SQL, and then the ORM query at index 1.
    List<IOQuery> queries = queries();
    assertEquals(2, queries.size());
    OrmIOQuery query = (OrmIOQuery) queries.get(1);
    // Reference equality: the SQL event points at the very ORM query object that was reported.
    assertTrue(sql.ormQuery == query);
    assertEquals(IOEvent.EventType.hibernate, query.type);
    assertEquals("from Person p\nwhere p.name = :name and p.id in (:ids) and p.age > ?", query.title);
    // String values are quoted ('Ann'), numbers are not, and each filled-in value is wrapped in
    // {mark}...{/mark}.
    assertEquals("from Person p\nwhere p.name = {mark}'Ann'{/mark} and p.id in ([{mark}1{/mark}, {mark}2{/mark}]) and p.age > {mark}30{/mark}", query.body);
    assertEquals("list", query.methodName);
    // doneCall leaves no ORM sink on the thread.
    assertEquals(null, CurrentSinks.get(ContextType.ORM));
  }

  @Test
  public void callWithEntityIdNamesTheEntity() {
    Person person = new Person();
    // The trailing 7L is the entity id; the merged Person is expected as class name plus "{id=7}",
    // e.g. "com.talnolio.xrebel.orm.OrmCollectorTest$Person{id=7}".
    assertTrue(orm.registerJPACall(new Object(), "org.hibernate.jpa.spi.AbstractEntityManagerImpl", "merge", new Object[] {person}, 7L));
    runSql("update person set name = ? where id = ?");
    orm.doneCall();

    OrmIOQuery query = (OrmIOQuery) queries().get(1);
    assertEquals(IOEvent.EventType.jpa, query.type);
    assertEquals(Person.class, query.methodCall.entityClass);
    assertEquals("merge", query.methodCall.targetMethod);
    assertEquals(Collections.singletonList(Person.class.getName() + "{id=7}"), query.methodCall.parameters);
  }

  @Test
  public void callInsideAnotherIsPartOfTheOuterOne() {
    // The outer JPA find returns true. The Hibernate get registered inside it returns false, so
    // only one ORM query, of type jpa, is reported for both.
    assertTrue(orm.registerJPACall(new Object(), "org.hibernate.jpa.spi.AbstractEntityManagerImpl", "find", new Object[] {Person.class, 5}, null));
    assertFalse(orm.registerHibernateCall(new Object(), "org.hibernate.internal.SessionImpl", "get", new Object[] {Person.class, 5}, null));
    SqlDBIOQuery sql = runSql("select * from person where id = ?");
    orm.doneCall();

    List<IOQuery> queries = queries();
    assertEquals(2, queries.size());
    OrmIOQuery query = (OrmIOQuery) queries.get(1);
    assertTrue(sql.ormQuery == query);
    assertEquals(IOEvent.EventType.jpa, query.type);
    assertEquals("find", query.methodCall.targetMethod);
    assertEquals(null, CurrentSinks.get(ContextType.ORM));
  }

  @Test
  public void operationWithoutSqlIsNotReported() {
    // Registration succeeds, but no SQL runs before doneCall, so nothing at all is stored.
    assertTrue(orm.registerHibernateCall(new Object(), "org.hibernate.internal.SessionImpl", "get", new Object[] {Person.class, 5}, null));
    orm.doneCall();
    assertEquals(0, queries().size());
  }

  /**
   * An empty entity type, used only for its Class object and its name.
   */
  static class Person {
  }

  /**
   * Builds a finished SQL event with a 1000 duration, an empty list future, "h2" and a
   * ProcessingInfo(1), and adds it straight to the IOManager; whichever ORM operation is open at
   * that moment gets it linked.
   */
  private SqlDBIOQuery runSql(String text) {
    SqlDBIOQuery query = new SqlDBIOQuery(IOEvent.EventType.sql, null, new TimeMeasurement(System.currentTimeMillis(), 1000L),
        Futures.immediateFuture(Collections.<String>emptyList()), text, null, "h2", null, new ProcessingInfo(1));
    io.add(query);
    return query;
  }

  /**
   * The identity converter hands back the stored IOQuery objects themselves, copied into a new
   * list, so the tests can cast them and compare references.
   */
  private List<IOQuery> queries() {
    return new ArrayList<>(io.getIOEvents(request, new ProtocolConverter<IOQuery, IOQuery>() {
      @Override
      public IOQuery toProtocolObject(IOQuery source, RequestContext context) {
        return source;
      }
    }));
  }
}
