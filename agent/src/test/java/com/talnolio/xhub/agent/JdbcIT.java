package com.talnolio.xhub.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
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

  private static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();

  private Path work;
  private Path hubDir;
  private Process hub;
  private Process app;

  @Before
  public void startHub() throws Exception {
    work = Files.createTempDirectory("jdbc-it");
    hubDir = work.resolve("hub");
    Path source = Paths.get(System.getProperty("basedir", "."))
        .resolve("../stubs/hub/src/main/java/com/talnolio/xhub/stub/hub/HubStub.java").normalize();
    hub = new ProcessBuilder(JAVA, source.toString(), "0", hubDir.toString())
        .redirectErrorStream(true).redirectOutput(work.resolve("hub.log").toFile()).start();
    waitFor(() -> Files.exists(hubDir.resolve("hub.url")), 120, "the hub to start: " + read(work.resolve("hub.log")));
  }

  @After
  public void stop() throws Exception {
    for (Process p : new Process[] {app, hub}) {
      if (p != null) {
        p.destroy();
        p.waitFor();
      }
    }
  }

  @Test
  public void statementsOfARequestReachTheHubWithSqlParametersRowsAndTables() throws Exception {
    Path log = work.resolve("app.log");
    app = startApp(log);
    waitFor(() -> read(log).contains("listening on "), 120, "Tomcat to start; app output:\n" + read(log));
    Matcher port = Pattern.compile("listening on (\\d+)").matcher(read(log));
    assertTrue(port.find());

    HttpURLConnection request = (HttpURLConnection) new URL("http://127.0.0.1:" + port.group(1) + "/jdbc").openConnection();
    assertEquals(200, request.getResponseCode());
    String body;
    try (InputStream in = request.getInputStream()) {
      body = new String(readAll(in), StandardCharsets.UTF_8);
    }
    assertEquals("rows=3", body.trim());

    Path snapshots = hubDir.resolve("received/snapshots");
    waitFor(() -> allSnapshots(snapshots).contains("SELECT id, name FROM people WHERE id > ? ORDER BY id"), 120,
        "an event with the SQL; app output:\n" + read(log));
    String events = allSnapshots(snapshots);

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

  private Process startApp(Path log) throws IOException {
    Path tls = hubDir.resolve("tls");
    Path tmp = Files.createDirectories(work.resolve("tmp"));
    List<String> cmd = new ArrayList<>(Arrays.asList(JAVA,
        "-javaagent:" + System.getProperty("agent.jar"),
        "-Dqrebel.auth_token=stub-token",
        "-Dqrebel.api.url=" + read(hubDir.resolve("hub.url")).trim(),
        "-Dqrebel.check_certificates=false",
        "-Dqrebel.auto_update=false",
        "-Dqrebel.app.name=jdbc-it",
        "-Dqrebel.app.version=1.0",
        "-Dqrebel.app.build=1",
        "-Djdk.net.hosts.file=" + hubDir.resolve("hosts"),
        "-Djavax.net.ssl.trustStore=" + tls.resolve("truststore.p12"),
        "-Djavax.net.ssl.trustStorePassword=changeit",
        "-Djavax.net.ssl.trustStoreType=PKCS12",
        "-Djava.io.tmpdir=" + tmp,
        "-cp", System.getProperty("java.class.path"),
        App.class.getName(), work.resolve("tomcat").toString(), "300000"));
    return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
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
    String marker = "\"text\":\"" + sql + "\"";
    int at = events.indexOf(marker);
    assertTrue("no event for " + sql + " in:\n" + events, at >= 0);
    int start = events.lastIndexOf("\"description\":{", at);
    return object(events, events.indexOf('{', start));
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
          return object(events, i);
        }
        depth--;
      }
    }
    return "";
  }

  /** The JSON object starting at the brace at start (braces inside strings are skipped). */
  private static String object(String json, int start) {
    int depth = 0;
    boolean inString = false;
    for (int i = start; i < json.length(); i++) {
      char ch = json.charAt(i);
      if (inString) {
        if (ch == '\\') {
          i++;
        } else if (ch == '"') {
          inString = false;
        }
      } else if (ch == '"') {
        inString = true;
      } else if (ch == '{') {
        depth++;
      } else if (ch == '}' && --depth == 0) {
        return json.substring(start, i + 1);
      }
    }
    return json.substring(start);
  }

  private static String allSnapshots(Path dir) throws IOException {
    if (!Files.isDirectory(dir)) {
      return "";
    }
    try (Stream<Path> s = Files.walk(dir)) {
      StringBuilder all = new StringBuilder();
      for (Path p : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
        all.append(read(p)).append('\n');
      }
      return all.toString();
    }
  }

  interface Condition {
    boolean met() throws Exception;
  }

  private static void waitFor(Condition condition, int seconds, String what) throws Exception {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!condition.met()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("Timed out waiting for " + what);
      }
      Thread.sleep(200);
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0; ) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  private static String read(Path file) throws IOException {
    return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
  }
}
