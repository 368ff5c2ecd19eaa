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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A servlet on embedded Tomcat 9 under the agent and the stand-in hub uses Hibernate 5.1 on an
 * in-process H2 database: it saves and flushes an entity, loads it in a new session and runs one
 * HQL query. The event holds the Hibernate operations (the HQL with its parameter filled in, the
 * load with its entity class and id) and the SQL each of them ran.
 */
public class OrmIT {

  private static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();

  private Path work;
  private Path hubDir;
  private Process hub;
  private Process app;

  @Before
  public void startHub() throws Exception {
    work = Files.createTempDirectory("orm-it");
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
  public void hibernateOperationsReachTheHubWithTheirSql() throws Exception {
    Path log = work.resolve("app.log");
    app = startApp(log);
    waitFor(() -> read(log).contains("listening on "), 120, "Tomcat to start; app output:\n" + read(log));
    Matcher port = Pattern.compile("listening on (\\d+)").matcher(read(log));
    assertTrue(port.find());

    HttpURLConnection request = (HttpURLConnection) new URL("http://127.0.0.1:" + port.group(1) + "/orm").openConnection();
    assertEquals(200, request.getResponseCode());
    String body;
    try (InputStream in = request.getInputStream()) {
      body = new String(readAll(in), StandardCharsets.UTF_8);
    }
    assertEquals("Ann 1", body.trim());

    Path snapshots = hubDir.resolve("received/snapshots");
    String hql = "from Person p where p.name = :name";
    waitFor(() -> allSnapshots(snapshots).contains(hql), 120, "an event with the HQL; app output:\n" + read(log));
    String events = allSnapshots(snapshots);

    String query = description(events, hql);
    assertTrue(query, query.contains("\"type\":\"hibernate\"") && query.contains("\"textWithParameters\":\"from Person p where p.name = {mark}'Ann'{/mark}\""));

    // the load and the flush ran SQL, so they are reported with the entity they worked on
    assertTrue(events, events.contains("\"method\":\"get\"") && events.contains("\"entityClass\":\"" + Person.class.getName() + "\""));
    assertTrue(events, events.contains("\"method\":\"flush\""));

    assertTrue(events, Pattern.compile("\"text\":\"insert into person \\(name, id\\) values \\(\\?, \\?\\)\"").matcher(events).find());
    assertTrue(events, Pattern.compile("\"text\":\"select [^\"]* from person [^\"]*where [^\"]*id=\\?\"").matcher(events).find());
  }

  private Process startApp(Path log) throws IOException {
    Path tls = hubDir.resolve("tls");
    Path tmp = Files.createDirectories(work.resolve("tmp"));
    List<String> cmd = new ArrayList<>(Arrays.asList(JAVA,
        "-javaagent:" + System.getProperty("agent.jar"),
        // Hibernate 5.1 defines its proxy classes through ClassLoader.defineClass
        "--add-opens", "java.base/java.lang=ALL-UNNAMED",
        "-Dqrebel.auth_token=stub-token",
        "-Dqrebel.api.url=" + read(hubDir.resolve("hub.url")).trim(),
        "-Dqrebel.check_certificates=false",
        "-Dqrebel.auto_update=false",
        "-Dqrebel.app.name=orm-it",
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

  @Entity(name = "Person")
  @Table(name = "person")
  public static class Person {
    @Id
    public Long id;
    public String name;

    public Person() {
    }

    public Person(Long id, String name) {
      this.id = id;
      this.name = name;
    }
  }

  /** The application: the session factory and Tomcat with the servlet, for the given milliseconds. */
  public static final class App {
    static SessionFactory sessionFactory;

    public static void main(String[] args) throws Exception {
      sessionFactory = new Configuration()
          .setProperty("hibernate.connection.url", "jdbc:h2:mem:orm-it;DB_CLOSE_DELAY=-1")
          .setProperty("hibernate.connection.driver_class", "org.h2.Driver")
          .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
          .setProperty("hibernate.hbm2ddl.auto", "create")
          .addAnnotatedClass(Person.class)
          .buildSessionFactory();
      Tomcat tomcat = new Tomcat();
      tomcat.setBaseDir(args[0]);
      tomcat.setPort(0);
      tomcat.getConnector();
      Context context = tomcat.addContext("", null);
      Tomcat.addServlet(context, "orm", new OrmServlet());
      context.addServletMappingDecoded("/orm", "orm");
      tomcat.start();
      System.out.println("listening on " + tomcat.getConnector().getLocalPort());
      Thread.sleep(Long.parseLong(args[1]));
      tomcat.stop();
    }
  }

  /** Saves an entity, loads it in a new session and finds it with HQL. */
  public static final class OrmServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      Session session = App.sessionFactory.openSession();
      Transaction tx = session.beginTransaction();
      session.save(new Person(1L, "Ann"));
      session.flush();
      tx.commit();
      session.close();

      session = App.sessionFactory.openSession();
      Person loaded = (Person) session.get(Person.class, 1L);
      List<?> found = session.createQuery("from Person p where p.name = :name").setParameter("name", "Ann").list();
      session.close();

      resp.setContentType("text/plain");
      try (PrintWriter out = resp.getWriter()) {
        out.println(loaded.name + " " + found.size());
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
