package com.talnolio.xhub.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.tracesapp.TracesApp;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.catalina.startup.Tomcat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Method traces, exceptions and async work, run as a user runs them: a servlet on embedded Tomcat 9
 * under the agent (stand-in hub from stubs/hub) calls three of its methods (one slow), throws and
 * catches an exception whose stack it reads, and waits for a task it hands to an executor. Its
 * event at the hub holds the three methods with the slow one's share of the time, the exception
 * with its stack, and the task as an async child. A request that does none of these gives an event
 * with a bare tree.
 */
public class TracesIT {

  private static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();
  private static final String SERVLET = "com.example.tracesapp.TracesApp$WorkServlet";

  private Path work;
  private Path hubDir;
  private Process hub;
  private Process app;

  @Before
  public void startHub() throws Exception {
    work = Files.createTempDirectory("traces-it");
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
  public void eventHoldsTheMethodsTheExceptionAndTheAsyncChild() throws Exception {
    Path log = work.resolve("app.log");
    Path portFile = work.resolve("port");
    app = startApp(log, portFile);
    waitFor(() -> Files.exists(portFile), 90, "Tomcat to start; app output:\n" + read(log));
    String base = "http://localhost:" + read(portFile).trim() + "/traces";

    assertEquals("one two slow caught at failingStep child", get(base + "/work"));
    assertEquals("plain", get(base + "/plain"));

    Path snapshots = hubDir.resolve("received/snapshots");
    waitFor(() -> event(snapshots, "/traces/work") != null && event(snapshots, "/traces/plain") != null, 90,
        "an event for each request; uploads: " + read(hubDir.resolve("received/uploads.log")) + "\napp output:\n" + read(log));

    String worked = event(snapshots, "/traces/work");
    String one = node(worked, "stepOne");
    String two = node(worked, "stepTwo");
    String slow = node(worked, "slowStep");
    assertTrue(worked, one.contains("\"class\":\"" + SERVLET + "\""));
    // 400 of about 500 ms: the slow method holds most of the request, each 20 ms step a few percent
    assertTrue(slow, cumulativeTime(slow) >= 50 && cumulativeTime(slow) < 100);
    assertTrue(one, cumulativeTime(one) > 1 && cumulativeTime(one) < cumulativeTime(slow));
    assertTrue(two, cumulativeTime(two) > 1 && cumulativeTime(two) < cumulativeTime(slow));

    // the exception event's description, the one with the whole stack
    String exception = object(worked, worked.indexOf("\"stackTrace\":["));
    assertTrue(exception, exception.contains("\"class\":\"java.lang.IllegalStateException\""));
    assertTrue(exception, exception.contains("\"message\":\"step failed\""));
    assertTrue(exception, exception.contains("\"method\":\"failingStep\"") && exception.contains("\"method\":\"doGet\""));

    assertTrue(worked, worked.contains("\"type\":\"async\""));
    assertTrue(worked, worked.contains("\"class\":\"com.example.tracesapp.TracesApp$ChildTask\""));

    String plain = event(snapshots, "/traces/plain");
    assertFalse(plain, plain.contains("stepOne") || plain.contains("slowStep"));
    assertFalse(plain, plain.contains("\"type\":\"exception\"") || plain.contains("\"type\":\"async\""));
    assertTrue(plain, plain.contains("\"trace\":{"));
  }

  /** The JSON object of the trace node of the servlet's method. */
  private static String node(String snapshot, String method) {
    int at = snapshot.indexOf("\"method\":\"" + method + "\"");
    assertTrue(method + " in " + snapshot, at >= 0);
    return object(snapshot, at);
  }

  private static double cumulativeTime(String node) {
    Matcher m = Pattern.compile("\"cumulativeTime\":([0-9.E-]+)").matcher(node);
    assertTrue(node, m.find());
    return Double.parseDouble(m.group(1));
  }

  /** The innermost JSON object around the index (strings hold no braces here). */
  private static String object(String json, int index) {
    assertTrue(json, index >= 0);
    int start = index;
    for (int depth = 0; start > 0; start--) {
      char c = json.charAt(start);
      if (c == '}') {
        depth++;
      } else if (c == '{' && depth-- == 0) {
        break;
      }
    }
    int end = start;
    for (int depth = 0; end < json.length(); end++) {
      char c = json.charAt(end);
      if (c == '{') {
        depth++;
      } else if (c == '}' && --depth == 0) {
        break;
      }
    }
    return json.substring(start, end + 1);
  }

  /** The stored snapshot whose root event describes a request for the URL, or null. */
  private static String event(Path snapshots, String url) throws IOException {
    for (Path file : files(snapshots)) {
      String snapshot = read(file);
      if (snapshot.contains("\"rootEvent\"") && snapshot.contains("\"url\":\"" + url + "\"")) {
        return snapshot;
      }
    }
    return null;
  }

  private static String get(String url) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setReadTimeout(120000);
    int status = c.getResponseCode();
    try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      for (int n; in != null && (n = in.read(buf)) > 0; ) {
        body.write(buf, 0, n);
      }
      String text = new String(body.toByteArray(), StandardCharsets.UTF_8);
      assertEquals(url + ": " + text, 200, status);
      return text;
    }
  }

  private Process startApp(Path log, Path portFile) throws Exception {
    Path tls = hubDir.resolve("tls");
    Path tmp = Files.createDirectories(work.resolve("tmp"));
    Set<String> classPath = new LinkedHashSet<>();
    for (String cls : new String[] {TracesApp.class.getName(), Tomcat.class.getName(), "javax.annotation.Resource"}) {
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
        "-Dqrebel.app.name=traces-it",
        "-Dqrebel.app.version=1.0",
        "-Dqrebel.app.build=1",
        "-Dxrebel.traces.time_provider=nano",
        "-Djdk.net.hosts.file=" + hubDir.resolve("hosts"),
        "-Djavax.net.ssl.trustStore=" + tls.resolve("truststore.p12"),
        "-Djavax.net.ssl.trustStorePassword=changeit",
        "-Djavax.net.ssl.trustStoreType=PKCS12",
        "-Djava.io.tmpdir=" + tmp,
        "-Duser.home=" + Files.createDirectories(work.resolve("home")),
        "-cp", String.join(File.pathSeparator, classPath),
        TracesApp.class.getName(), work.resolve("tomcat").toString(), portFile.toString()));
    return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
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
