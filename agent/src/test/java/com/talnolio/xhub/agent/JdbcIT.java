package com.talnolio.xhub.agent;

import static com.talnolio.xhub.agent.AgentRun.descriptionHolding;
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
import java.sql.Statement;
import java.util.regex.Matcher;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A servlet on embedded Tomcat 9, started under the agent and pointed at the stand-in hub
 * (stubs/hub), runs against an in-process H2 database: a plain statement, a prepared statement with
 * two parameters, a batch and a query returning three rows. The event the hub receives holds each
 * SQL text with its parameters, row count and table names.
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
        App.class.getName(), run.work().resolve("tomcat").toString(), "300000");
    Matcher port = run.waitForOutput("listening on (\\d+)", 120, "Tomcat to start");

    assertEquals("rows=3", getOk("http://127.0.0.1:" + port.group(1) + "/jdbc").trim());

    run.waitFor(() -> run.allSnapshots().contains("SELECT id, name FROM people WHERE id > ? ORDER BY id"), 120,
        "an event with the SQL");
    String events = run.allSnapshots();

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

  /** The application: Tomcat with the servlet, for the given milliseconds. */
  public static final class App {
    public static void main(String[] args) throws Exception {
      Tomcat tomcat = new Tomcat();
      tomcat.setBaseDir(args[0]);
      tomcat.setPort(0);
      tomcat.getConnector();
      Context context = tomcat.addContext("", null);
      Tomcat.addServlet(context, "jdbc", new JdbcServlet());
      context.addServletMappingDecoded("/jdbc", "jdbc");
      tomcat.start();
      System.out.println("listening on " + tomcat.getConnector().getLocalPort());
      Thread.sleep(Long.parseLong(args[1]));
      tomcat.stop();
    }
  }

  /** Runs the statements of one request against a fresh in-memory H2 database. */
  public static final class JdbcServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      int rows = 0;
      try (Connection c = DriverManager.getConnection("jdbc:h2:mem:jdbc-it-" + System.nanoTime())) {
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
      } catch (Exception e) {
        throw new IOException(e);
      }
      resp.setContentType("text/plain");
      try (PrintWriter out = resp.getWriter()) {
        out.println("rows=" + rows);
      }
    }
  }

  /** The description object of the SQL event whose query text is sql. */
  private static String description(String events, String sql) {
    return descriptionHolding(events, "\"text\":\"" + sql + "\"");
  }

  /** The whole event object holding the SQL text. */
  private static String event(String events, String sql) {
    int at = events.indexOf("\"text\":\"" + sql + "\"");
    int start = events.lastIndexOf("\"description\":{", at);
    int depth = 0;
    for (int i = start; i >= 0; i--) {
      char ch = events.charAt(i);
      if (ch == '}') {
        depth++;
      } else if (ch == '{') {
        if (depth == 0) {
          return objectAt(events, i);
        }
        depth--;
      }
    }
    return "";
  }
}
