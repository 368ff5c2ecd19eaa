package com.talnolio.xhub.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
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
 * A servlet application on embedded Tomcat 9, started under the agent and pointed at the stand-in
 * hub (stubs/hub, run from its source in a child JVM): each request it serves reaches the hub as an
 * event with its URL, method, status and duration, and the application's answers are unchanged.
 * Requests for static files become no event; parallel requests each become their own event.
 */
public class TomcatRequestsIT {

  private static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();

  private Path work;
  private Path hubDir;
  private Process hub;
  private Process app;

  @Before
  public void startHub() throws Exception {
    work = Files.createTempDirectory("tomcat-it");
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
  public void eachRequestBecomesAnEventAtTheHub() throws Exception {
    Path log = work.resolve("app.log");
    Path portFile = work.resolve("port");
    app = startApp(log, portFile);
    waitFor(() -> Files.exists(portFile), 90, "Tomcat to start; app output:\n" + read(log));
    String base = "http://localhost:" + read(portFile).trim() + "/shop";

    long before = System.currentTimeMillis();
    String[] ok = get(base + "/hello?name=a");
    String[] failed = get(base + "/fail");
    long took = System.currentTimeMillis() - before;

    assertEquals("200", ok[0]);
    assertEquals("hello a", ok[1]);
    assertEquals("500", failed[0]);
    assertEquals("failed", failed[1]);

    Path snapshots = hubDir.resolve("received/snapshots");
    waitFor(() -> event(snapshots, "/shop/hello") != null && event(snapshots, "/shop/fail") != null, 90,
        "an event for each request; uploads: " + read(hubDir.resolve("received/uploads.log")) + "\napp output:\n" + read(log));

    String hello = event(snapshots, "/shop/hello");
    assertTrue(hello, hello.contains("\"method\":\"GET\"") && hello.contains("\"responseCode\":200"));
    assertDuration(hello, took);

    String fail = event(snapshots, "/shop/fail");
    assertTrue(fail, fail.contains("\"method\":\"GET\"") && fail.contains("\"responseCode\":500"));
    assertDuration(fail, took);
  }

  @Test
  public void staticResourcesAreDroppedAndParallelRequestsStaySeparate() throws Exception {
    Path log = work.resolve("app.log");
    Path portFile = work.resolve("port");
    app = startApp(log, portFile);
    waitFor(() -> Files.exists(portFile), 90, "Tomcat to start; app output:\n" + read(log));
    String base = "http://localhost:" + read(portFile).trim() + "/shop";

    assertEquals("body { }", get(base + "/site.css")[1]);
    List<Thread> threads = new ArrayList<>();
    List<String> answers = new CopyOnWriteArrayList<>();
    for (int i = 0; i < 4; i++) {
      String name = "p" + i;
      threads.add(new Thread(() -> {
        try {
          answers.add(get(base + "/hello?name=" + name)[1]);
        } catch (IOException e) {
          answers.add(e.toString());
        }
      }));
    }
    threads.forEach(Thread::start);
    for (Thread t : threads) {
      t.join();
    }
    assertEquals(new HashSet<>(Arrays.asList("hello p0", "hello p1", "hello p2", "hello p3")), new HashSet<>(answers));

    Path snapshots = hubDir.resolve("received/snapshots");
    waitFor(() -> events(snapshots, "/shop/hello").size() == 4, 90,
        "an event for each parallel request; uploads: " + read(hubDir.resolve("received/uploads.log")) + "\napp output:\n" + read(log));
    Set<String> ids = new HashSet<>();
    for (String snapshot : events(snapshots, "/shop/hello")) {
      Matcher id = Pattern.compile("\"rootEvent\":\\{\"id\":\"([0-9a-f-]+)\"").matcher(snapshot);
      assertTrue(snapshot, id.find());
      ids.add(id.group(1));
    }
    assertEquals(4, ids.size());
    assertTrue(events(snapshots, "/shop/site.css").isEmpty());
  }

  /** The root event's duration (µs) is above zero and within the time the requests took. */
  private static void assertDuration(String snapshot, long tookMillis) {
    Matcher m = Pattern.compile("\"rootEvent\":\\{.*?\"duration\":(\\d+)").matcher(snapshot);
    assertTrue(snapshot, m.find());
    long micros = Long.parseLong(m.group(1));
    assertTrue(snapshot, micros > 0 && micros <= tookMillis * 1000L);
  }

  /** The stored snapshot whose root event describes a request for the URL, or null. */
  private static String event(Path snapshots, String url) throws IOException {
    List<String> found = events(snapshots, url);
    return found.isEmpty() ? null : found.get(0);
  }

  /** The stored snapshots whose root events describe requests for the URL. */
  private static List<String> events(Path snapshots, String url) throws IOException {
    List<String> found = new ArrayList<>();
    for (Path file : files(snapshots)) {
      String snapshot = read(file);
      if (snapshot.contains("\"rootEvent\"") && snapshot.contains("\"url\":\"" + url + "\"")) {
        found.add(snapshot);
      }
    }
    return found;
  }

  private static String[] get(String url) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setReadTimeout(120000);
    int status = c.getResponseCode();
    try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      for (int n; in != null && (n = in.read(buf)) > 0; ) {
        body.write(buf, 0, n);
      }
      return new String[] {String.valueOf(status), new String(body.toByteArray(), StandardCharsets.UTF_8)};
    }
  }

  private Process startApp(Path log, Path portFile) throws Exception {
    Path tls = hubDir.resolve("tls");
    Path tmp = Files.createDirectories(work.resolve("tmp"));
    Set<String> classPath = new LinkedHashSet<>();
    for (String cls : new String[] {App.class.getName(), Tomcat.class.getName(), "javax.annotation.Resource"}) {
      try {
        classPath.add(Paths.get(Class.forName(cls).getProtectionDomain().getCodeSource().getLocation().toURI()).toString());
      } catch (ClassNotFoundException | NullPointerException e) {
        // on the JDK itself, or not needed
      }
    }
    List<String> cmd = new ArrayList<>(Arrays.asList(JAVA,
        "-javaagent:" + System.getProperty("agent.jar"),
        "-Dqrebel.auth_token=stub-token",
        "-Dqrebel.api.url=" + read(hubDir.resolve("hub.url")).trim(),
        "-Dqrebel.check_certificates=false",
        "-Dqrebel.auto_update=false",
        "-Dqrebel.app.name=tomcat-it",
        "-Dqrebel.app.version=1.0",
        "-Dqrebel.app.build=1",
        "-Dxrebel.traces.time_provider=nano",
        "-Djdk.net.hosts.file=" + hubDir.resolve("hosts"),
        "-Djavax.net.ssl.trustStore=" + tls.resolve("truststore.p12"),
        "-Djavax.net.ssl.trustStorePassword=changeit",
        "-Djavax.net.ssl.trustStoreType=PKCS12",
        "-Djava.io.tmpdir=" + tmp,
        "-cp", String.join(File.pathSeparator, classPath),
        App.class.getName(), work.resolve("tomcat").toString(), portFile.toString()));
    return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
  }

  /**
   * The application: a context /shop with a servlet that greets, one that fails with 500 and one
   * that serves style sheets.
   */
  public static final class App {
    public static void main(String[] args) throws Exception {
      Tomcat tomcat = new Tomcat();
      tomcat.setBaseDir(args[0]);
      tomcat.setPort(0);
      Context context = tomcat.addContext("/shop", null);
      Tomcat.addServlet(context, "hello", new HttpServlet() {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
          resp.setContentType("text/html");
          resp.getWriter().write("hello " + req.getParameter("name"));
        }
      });
      context.addServletMappingDecoded("/hello", "hello");
      Tomcat.addServlet(context, "fail", new HttpServlet() {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
          resp.setStatus(500);
          resp.setContentType("text/html");
          resp.getWriter().write("failed");
        }
      });
      context.addServletMappingDecoded("/fail", "fail");
      Tomcat.addServlet(context, "css", new HttpServlet() {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
          resp.setContentType("text/css");
          resp.getWriter().write("body { }");
        }
      });
      context.addServletMappingDecoded("*.css", "css");
      tomcat.getConnector();
      tomcat.start();
      Path port = Paths.get(args[1]);
      Path written = Files.write(Paths.get(args[1] + ".tmp"), String.valueOf(tomcat.getConnector().getLocalPort()).getBytes(StandardCharsets.UTF_8));
      Files.move(written, port);
      System.out.println("app started on " + read(port));
      tomcat.getServer().await();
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

  private static List<Path> files(Path dir) throws IOException {
    if (!Files.isDirectory(dir)) {
      return new ArrayList<>();
    }
    try (Stream<Path> s = Files.walk(dir)) {
      return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
    }
  }

  private static String read(Path file) throws IOException {
    return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
  }
}
