package com.talnolio.xhub.agent;

import static com.talnolio.xhub.agent.AgentRun.descriptionHolding;
import static com.talnolio.xhub.agent.AgentRun.eventHolding;
import static com.talnolio.xhub.agent.AgentRun.getOk;
import static com.talnolio.xhub.agent.AgentRun.objectAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A servlet on embedded Tomcat 9, started under the agent and pointed at the stand-in hub
 * (stubs/hub), runs against an in-process H2 database and against PostgreSQL (localhost:5432,
 * database, user and password xhub): a plain statement, a prepared statement with two parameters, a
 * batch, a query returning three rows, a query that fails and is logged, and an insert that fails
 * and is caught silently. The event the hub receives for each holds each SQL text with its
 * parameters, row count and table names, and each failed statement its error.
 */
public class JdbcIT {

  private AgentRun run;

  @Before
  public void startHub() throws Exception {
    run = AgentRun.startHub("jdbc-it");
  }

  @After
  public void stop() throws Exception {
    run.stop();
  }

  @Test
  public void statementsOfARequestReachTheHubWithSqlParametersRowsAndTables() throws Exception {
    run.startApplication(run.agentCommand("jdbc-it"), System.getProperty("java.class.path"),
        TomcatApp.class.getName(), run.work().resolve("tomcat").toString(), "300000", JdbcServlet.class.getName(), "/jdbc/*");
    Matcher port = run.waitForOutput("listening on (\\d+)", 120, "Tomcat to start");

    for (String db : new String[] {"h2", "pg"}) {
      String answer = getOk("http://127.0.0.1:" + port.group(1) + "/jdbc/" + db).trim();
      assertTrue(answer, answer.startsWith("rows=3 failed="));
      String failure = answer.substring("rows=3 failed=".length());

      String events = run.waitForRequest("/jdbc/" + db, 120);
      assertStatements(events);

      // the failed query holds its error: the exception event of the driver's exception
      String failed = event(events, "SELECT name FROM nobody");
      Matcher exceptionId = Pattern.compile("\"exceptionId\":\"([-0-9a-f]+)\"").matcher(failed);
      assertTrue(failed, exceptionId.find());
      String exception = objectAt(events, events.indexOf("{\"id\":\"" + exceptionId.group(1) + "\""));
      assertTrue(exception, exception.contains("\"type\":\"exception\"") && exception.contains("\"class\":\"" + failure + "\""));

      // a failure the application catches silently holds its error too
      String silent = event(events, "INSERT INTO people VALUES (1, 'Eve')");
      assertTrue(silent, silent.contains("\"exceptionId\":\""));
    }
  }

  /** The statements of the servlet in the event: SQL, parameters, row counts and tables. */
  private static void assertStatements(String events) {

    String create = description(events, "CREATE TABLE people (id INT PRIMARY KEY, name VARCHAR(50))");
    assertTrue(create, create.contains("\"tableNames\":[\"people\"]"));

    String plain = description(events, "INSERT INTO people VALUES (1, 'Ann')");
    assertTrue(plain, plain.contains("\"resultCount\":1") && plain.contains("\"tableNames\":[\"people\"]"));

    String prepared = description(events, "INSERT INTO people (id, name) VALUES (?, ?)");
    assertTrue(prepared, prepared.contains("\"parameters\":{\"1\":\"2\",\"2\":\"'Bob'\"}"));
    assertTrue(prepared, prepared.contains("\"resultCount\":1") && prepared.contains("\"tableNames\":[\"people\"]"));

    // the two entries of the batch are one statement run twice
    String batch = description(events, "INSERT INTO people (name, id) VALUES (?, ?)");
    assertTrue(batch, batch.contains("\"parameters\":{\"1\":\"'Cid'\",\"2\":\"3\"}") && batch.contains("\"tableNames\":[\"people\"]"));
    String batchEvent = event(events, "INSERT INTO people (name, id) VALUES (?, ?)");
    assertTrue(batchEvent, batchEvent.contains("\"count\":2"));

    String query = description(events, "SELECT id, name FROM people WHERE id > ? ORDER BY id");
    assertTrue(query, query.contains("\"resultCount\":3") && query.contains("\"parameters\":{\"1\":\"1\"}")
        && query.contains("\"tableNames\":[\"people\"]"));
  }

  /**
   * Runs the statements of one request against a fresh in-memory H2 database (/jdbc/h2) or in a
   * PostgreSQL transaction that is rolled back (/jdbc/pg).
   */
  public static final class JdbcServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      int rows = 0;
      String failed = null;
      boolean pg = "/pg".equals(req.getPathInfo());
      try (Connection c = pg ? DriverManager.getConnection("jdbc:postgresql://localhost:5432/xhub", "xhub", "xhub")
          : DriverManager.getConnection("jdbc:h2:mem:jdbc-it-" + System.nanoTime())) {
        c.setAutoCommit(false);
        try (Statement s = c.createStatement()) {
          s.execute("CREATE TABLE people (id INT PRIMARY KEY, name VARCHAR(50))");
          s.executeUpdate("INSERT INTO people VALUES (1, 'Ann')");
        }
        try (PreparedStatement p = c.prepareStatement("INSERT INTO people (id, name) VALUES (?, ?)")) {
          p.setInt(1, 2);
          p.setString(2, "Bob");
          p.executeUpdate();
        }
        try (PreparedStatement p = c.prepareStatement("INSERT INTO people (name, id) VALUES (?, ?)")) {
          p.setString(1, "Cid");
          p.setInt(2, 3);
          p.addBatch();
          p.setString(1, "Dan");
          p.setInt(2, 4);
          p.addBatch();
          p.executeBatch();
        }
        try (PreparedStatement p = c.prepareStatement("SELECT id, name FROM people WHERE id > ? ORDER BY id")) {
          p.setInt(1, 1);
          try (ResultSet rs = p.executeQuery()) {
            while (rs.next()) {
              rows++;
            }
          }
        }
        try (Statement s = c.createStatement()) {
          s.executeQuery("SELECT name FROM nobody");
        } catch (SQLException e) {
          // logged, as an application does, which reads its stack
          log("query failed", e);
          failed = e.getClass().getName();
        }
        try (Statement s = c.createStatement()) {
          s.executeUpdate("INSERT INTO people VALUES (1, 'Eve')");
        } catch (SQLException e) {
          // a duplicate key (on PostgreSQL, the aborted transaction), caught without a word
        }
        c.rollback();
      } catch (Exception e) {
        throw new IOException(e);
      }
      resp.setContentType("text/plain");
      try (PrintWriter out = resp.getWriter()) {
        out.println("rows=" + rows + " failed=" + failed);
      }
    }
  }

  /** The description object of the SQL event whose query text is sql. */
  private static String description(String events, String sql) {
    return descriptionHolding(events, "\"text\":\"" + sql + "\"");
  }

  /** The whole event object holding the SQL text. */
  private static String event(String events, String sql) {
    return eventHolding(events, "\"text\":\"" + sql + "\"");
  }
}
