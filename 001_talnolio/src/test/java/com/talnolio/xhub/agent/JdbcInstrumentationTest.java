/*
 * Loads H2 through a child-first class loader that passes each H2 class file through the
 * connection, statement and result-set processors. Before the driver loads, an injector is created
 * that binds a default configuration and an IOCollector. The collector appends every query to a
 * static list. Both tests share the one driver instance and run SQL against in-memory databases,
 * then read the collected IOQuery objects in order. Each test clears the list first, because the
 * list and the driver are static and outlive a single test.
 */
package com.talnolio.xhub.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnolio.xhub.agent.bundled.com.google.inject.AbstractModule;
import com.talnolio.xhub.agent.bundled.com.google.inject.Module;
import com.talnolio.xhub.agent.bundled.com.google.inject.multibindings.Multibinder;
import com.talnolio.xrebel.cbp.CbpInstrumentor;
import com.talnolio.xrebel.conf.InMemoryConfiguration;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.modules.PluginEnablement;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.modules.sdk.XRebelInjector;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.SqlDBIOQuery;
import com.talnolio.xrebel.sql.JdbcDriverClasses;
import com.talnolio.xrebel.sql.JdbcQueryHandler;
import com.talnolio.xrebel.traces.StackSnapshot;
import com.talnolio.xrebel.traces.sdk.StackProvider;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JDBC processors applied to H2's classes as they load: each statement run is collected with
 * its SQL, parameters, row count and tables; a failing statement keeps its error.
 */
public class JdbcInstrumentationTest {

  /**
   * A synchronized list, so the collector's adds and the tests' reads and clears share one lock.
   */
  private static final List<IOQuery> collected = Collections.synchronizedList(new ArrayList<IOQuery>());
  private static Driver driver;

  @BeforeClass
  public static void instrumentH2() throws Exception {
    // Empty properties, so every setting has its default; the temporary directory serves as the
    // home directory.
    final RebelConfiguration conf = new RebelConfiguration(new InMemoryConfiguration(new Properties()), new File(System.getProperty("java.io.tmpdir")));
    final IOCollector collector = new IOCollector() {
      @Override
      public void add(IOQuery ioQuery) {
        collected.add(ioQuery);
      }

      @Override
      public StackProvider stackProvider() {
        return new StackProvider() {
          @Override
          public StackSnapshot getStackSnapshot() {
            // A null snapshot: no stack is recorded with the queries.
            return null;
          }
        };
      }

      @Override
      public boolean isActive() {
        // Always active, so the collector never reports itself as off.
        return true;
      }
    };
    XRebelInjector.createInjector(new AbstractModule() {
      @Override
      protected void configure() {
        bind(RebelConfiguration.class).toInstance(conf);
        bind(IOCollector.class).toInstance(collector);
        // Declares an empty set of JdbcQueryHandler, so the set can be injected even though no
        // handler is bound.
        Multibinder.newSetBinder(binder(), JdbcQueryHandler.class);
      }
    }, Collections.<Module>emptyList());

    // Every plug-in type and name reports as enabled.
    PluginEnablement allEnabled = new PluginEnablement() {
      @Override
      public boolean isEnabled(XRebelPluginType type) {
        return true;
      }

      @Override
      public boolean isEnabled(String pluginName) {
        return true;
      }
    };
    // as JdbcModule registers them with both the pre-built and the dynamic hierarchy enabled
    CbpInstrumentor[] processors = {
      new JdbcStatementInstrumenter(allEnabled, JdbcDriverClasses.connectionClasses, true),
      new StatementInstrumenter(JdbcDriverClasses.statementClasses, true),
      new ResultSetInstrumenter(JdbcDriverClasses.resultSetClasses, true)
    };
    // Location of the H2 jar or classes directory, taken from the test class path.
    URL h2 = org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation();
    // The parent is the test's loader, but H2 classes are defined here, so they pass through the
    // processors.
    ClassLoader loader = new TransformingLoader(h2, processors);
    // The driver is instantiated directly and never registered with DriverManager; the tests call
    // connect on it.
    driver = (Driver) loader.loadClass("org.h2.Driver").getDeclaredConstructor().newInstance();
  }

  @Test
  public void statementsAreCollectedWithSqlParametersRowsAndTables() throws Exception {
    collected.clear();
    // DB_CLOSE_DELAY=-1 keeps this in-memory database alive after its connection closes.
    try (Connection c = driver.connect("jdbc:h2:mem:collect;DB_CLOSE_DELAY=-1", new Properties())) {
      try (Statement s = c.createStatement()) {
        s.execute("CREATE TABLE people (id INT PRIMARY KEY, name VARCHAR(50))");
        // One row inserted.
        assertEquals(1, s.executeUpdate("INSERT INTO people VALUES (1, 'Ann')"));
      }
      try (PreparedStatement p = c.prepareStatement("INSERT INTO people (id, name) VALUES (?, ?)")) {
        p.setInt(1, 2);
        p.setString(2, "Bob");
        p.executeUpdate();
      }
      try (PreparedStatement p = c.prepareStatement("UPDATE people SET name = ? WHERE id = ?")) {
        p.setString(1, "Anna");
        p.setInt(2, 1);
        p.addBatch();
        p.setString(1, "Bobby");
        p.setInt(2, 2);
        p.addBatch();
        // One batch of two entries, expected as two collected queries, at indexes 3 and 4.
        p.executeBatch();
      }
      try (PreparedStatement p = c.prepareStatement("INSERT INTO people (id, name) VALUES (?, ?)")) {
        p.setInt(1, 3);
        p.setString(2, "Cid");
        p.executeUpdate();
      }
      // Reading every row lets the collected row count reflect the three rows read.
      try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT id, name FROM people ORDER BY id")) {
        int n = 0;
        while (rs.next()) {
          n++;
        }
        assertEquals(3, n);
      }
    }

    // Seven: CREATE, the literal INSERT, the prepared INSERT, two batch entries, the second
    // prepared INSERT (index 5, not checked), and the SELECT.
    assertEquals(7, collected.size());
    // Plain statements have null params; prepared ones print as {index=value}, with strings
    // quoted, e.g. {1=2, 2='Bob'}.
    assertQuery(0, "CREATE TABLE people (id INT PRIMARY KEY, name VARCHAR(50))", null, 0, "people");
    assertQuery(1, "INSERT INTO people VALUES (1, 'Ann')", null, 1, "people");
    assertQuery(2, "INSERT INTO people (id, name) VALUES (?, ?)", "{1=2, 2='Bob'}", 1, "people");
    assertQuery(3, "UPDATE people SET name = ? WHERE id = ?", "{1='Anna', 2=1}", 1, "people");
    assertQuery(4, "UPDATE people SET name = ? WHERE id = ?", "{1='Bobby', 2=2}", 1, "people");
    // The SELECT reports 3 rows, the rows that next advanced over.
    assertQuery(6, "SELECT id, name FROM people ORDER BY id", null, 3, "people");
    SqlDBIOQuery query = (SqlDBIOQuery) collected.get(6);
    // The driver name is recorded as "h2", and a prepare time is set even for a plain Statement
    // query.
    assertEquals("h2", query.driverName);
    assertTrue(query.prepareTime != null);
  }

  @Test
  public void failingStatementKeepsItsError() throws Exception {
    collected.clear();
    // A separate in-memory database, without DB_CLOSE_DELAY, so it does not outlive this
    // connection.
    try (Connection c = driver.connect("jdbc:h2:mem:fail", new Properties()); Statement s = c.createStatement()) {
      try {
        s.executeQuery("SELECT * FROM missing_table");
      } catch (SQLException expected) {
        // reported below
      }
    }
    // The failing statement is still collected, exactly once.
    assertEquals(1, collected.size());
    IOQuery query = collected.get(0);
    assertEquals("SELECT * FROM missing_table", query.body);
    // The exception the statement threw is kept on the query.
    assertTrue(query.exception instanceof SQLException);
  }

  /**
   * Checks one collected query: its SQL, its parameter text, its row count from
   * processingInfo.describe(), and a single table name.
   */
  private static void assertQuery(int index, String sql, String params, int rows, String table) {
    SqlDBIOQuery query = (SqlDBIOQuery) collected.get(index);
    assertEquals(sql, query.body);
    assertEquals(params, query.params == null ? null : query.params.toString());
    // The SQL is used as the assertion message, so a failure names its statement.
    assertEquals(sql, rows, query.processingInfo.describe());
    // Exactly one table, in the lowercase spelling used in the SQL.
    assertEquals(sql, Collections.singletonList(table), query.getTableNames());
  }

  /** Loads H2 itself, child first, passing each class through the processors. */
  private static class TransformingLoader extends URLClassLoader {
    private final CbpInstrumentor[] processors;

    TransformingLoader(URL jar, CbpInstrumentor[] processors) {
      super(new URL[] {jar}, JdbcInstrumentationTest.class.getClassLoader());
      this.processors = processors;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      // Locks per class name, as ClassLoader.loadClass does, so two threads cannot define the same
      // class twice.
      synchronized (getClassLoadingLock(name)) {
        // Non-H2 classes go parent first, so JDBC interfaces and agent classes come from the
        // test's loader and are shared with the test.
        if (!name.startsWith("org.h2.")) {
          return super.loadClass(name, resolve);
        }
        // A class already defined here is reused, since defining it a second time would throw
        // LinkageError.
        Class<?> c = findLoadedClass(name);
        if (c == null) {
          // H2 classes are never asked of the parent, and the resolve flag is ignored for them.
          c = findClass(name);
        }
        return c;
      }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
      String internalName = name.replace('.', '/');
      try (InputStream in = getResourceAsStream(internalName + ".class")) {
        // A missing class file is reported as ClassNotFoundException rather than a null stream.
        if (in == null) {
          throw new ClassNotFoundException(name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
          out.write(buf, 0, n);
        }
        byte[] bytes = out.toByteArray();
        // Each processor receives the previous one's output, in the order connection, statement,
        // result set; null means unchanged.
        for (CbpInstrumentor processor : processors) {
          byte[] changed = processor.process(this, internalName, bytes);
          if (changed != null) {
            bytes = changed;
          }
        }
        return defineClass(name, bytes, 0, bytes.length);
      } catch (java.io.IOException e) {
        // A read failure is reported as ClassNotFoundException, with the IOException as its cause.
        throw new ClassNotFoundException(name, e);
      }
    }
  }
}
