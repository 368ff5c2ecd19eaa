package com.talnolio.xhub.agent;

import static com.talnolio.xhub.agent.AgentRun.descriptionHolding;
import static com.talnolio.xhub.agent.AgentRun.getOk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.datastax.driver.core.BatchStatement;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.QueryOptions;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.SimpleStatement;
import com.datastax.driver.core.exceptions.InvalidQueryException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A servlet on embedded Tomcat 9, started under the agent and pointed at the stand-in hub, talks
 * to the Cassandra stand-in (stubs/cassandra) with the DataStax driver 3.11: a table created, a
 * batch of two inserts with values, a prepared query for a present key and a query with a value
 * for a missing key, a query read in pages of one row and a query on a missing table. The event the
 * hub receives holds each statement with its CQL, parameters and row count, a paged one once per
 * page, the failed one its error.
 */
public class CassandraIT {

  private AgentRun run;
  private String cassandraPort;

  @Before
  public void startHubAndCassandra() throws Exception {
    run = AgentRun.startHub("cassandra-it");
    Path portFile = run.work().resolve("cassandra.port");
    cassandraPort = run.startStub("cassandra", "CassandraStub", portFile, portFile);
  }

  @After
  public void stop() throws Exception {
    run.stop();
  }

  @Test
  public void statementsOfARequestReachTheHubWithCqlParametersAndRows() throws Exception {
    run.startApplication(run.agentCommand("cassandra-it", "-Dcassandra.port=" + cassandraPort),
        System.getProperty("java.class.path"), TomcatApp.class.getName(), run.work().resolve("tomcat").toString(), "300000",
        CassandraServlet.class.getName(), "/cassandra");
    Matcher port = run.waitForOutput("listening on (\\d+)", 120, "Tomcat to start");

    assertEquals("found=ink missing=0 paged=2", getOk("http://127.0.0.1:" + port.group(1) + "/cassandra").trim());

    run.waitFor(() -> run.allSnapshots().contains("SELECT * FROM shop.items WHERE id = ?"), 120,
        "an event with the Cassandra statements");
    String events = run.allSnapshots();

    String batch = descriptionHolding(events,
        "\"query\":\"INSERT INTO shop.items (id, name) VALUES (?, ?)\",\"parameters\":[\"1\",\"'pen'\"]");
    assertTrue(batch, batch.contains("\"batch\":") && batch.contains("\"parameters\":[\"2\",\"'ink'\"]"));

    String select = descriptionHolding(events, "\"query\":\"SELECT name FROM shop.items WHERE id = ?\",\"parameters\":[\"2\"]");
    assertTrue(select, select.contains("\"resultCount\":1"));

    String missing = descriptionHolding(events, "\"query\":\"SELECT * FROM shop.items WHERE id = ?\",\"parameters\":[\"9\"]");
    assertTrue(missing, missing.contains("\"resultCount\":0"));

    // each page is a round trip of its own, of one row: the first taken with the result, the second
    // while reading; alike statements whose durations fall in one bucket are counted in one entry
    String pagedQuery = "\"query\":\"SELECT id FROM shop.items\",\"parameters\":[]";
    String paged = AgentRun.eventHolding(events, pagedQuery);
    assertTrue(paged, paged.contains("\"resultCount\":1")
        && (paged.contains("\"count\":2,") || events.split(Pattern.quote(pagedQuery), -1).length == 3));

    // the query on a missing table, caught silently, holds its error
    String failed = AgentRun.eventHolding(events, "\"query\":\"SELECT name FROM shop.nothing\"");
    assertTrue(failed, failed.contains("\"exceptionId\":\""));
  }

  /** Per request: a table, a batch of two inserts, a prepared query and a query for a missing key. */
  public static final class CassandraServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      String found;
      int missing;
      int paged;
      try (Cluster cluster = Cluster.builder().addContactPoint("127.0.0.1").withPort(Integer.getInteger("cassandra.port"))
          .withQueryOptions(new QueryOptions().setMetadataEnabled(false)).build()) {
        Session session = cluster.connect();
        session.execute("CREATE TABLE IF NOT EXISTS shop.items (id int PRIMARY KEY, name text)");
        BatchStatement batch = new BatchStatement();
        batch.add(new SimpleStatement("INSERT INTO shop.items (id, name) VALUES (?, ?)", 1, "pen"));
        batch.add(new SimpleStatement("INSERT INTO shop.items (id, name) VALUES (?, ?)", 2, "ink"));
        session.execute(batch);
        PreparedStatement select = session.prepare("SELECT name FROM shop.items WHERE id = ?");
        Row row = session.execute(select.bind(2)).one();
        found = row.getString("name");
        missing = session.execute(new SimpleStatement("SELECT * FROM shop.items WHERE id = ?", 9)).all().size();
        paged = session.execute(new SimpleStatement("SELECT id FROM shop.items").setFetchSize(1)).all().size();
        try {
          session.execute("SELECT name FROM shop.nothing");
        } catch (InvalidQueryException e) {
          // a missing table, caught without a word
        }
      }
      resp.setContentType("text/html");
      try (PrintWriter out = resp.getWriter()) {
        out.println("found=" + found + " missing=" + missing + " paged=" + paged);
      }
    }
  }
}
