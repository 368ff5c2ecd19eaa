package com.talnolio.xhub.agent;

import static org.junit.Assert.assertTrue;

import example.mappings.JerseyApp;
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
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A Jersey application on embedded Tomcat 9, run under the agent and pointed at the stand-in hub
 * (stubs/hub): the events of two requests to two routes with path parameters carry the route
 * templates (from xhub-plugin-jersey.jar), not the URLs. The application (example.mappings) lies
 * outside the agent's packages, which are never traced.
 */
public class MappingsIT {

  private static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();

  private Path work;
  private Path hubDir;
  private Process hub;
  private Process app;

  @Before
  public void startHub() throws Exception {
    work = Files.createTempDirectory("mappings-it");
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
  public void jerseyEventsCarryRouteTemplates() throws Exception {
    Path log = work.resolve("app.log");
    app = startApp(log);
    waitFor(() -> read(log).contains("PORT ") || !app.isAlive(), 120, "the application to start; its output:\n" + read(log));
    Matcher port = Pattern.compile("PORT (\\d+)").matcher(read(log));
    assertTrue("the application did not start; its output:\n" + read(log), port.find());

    assertTrue(get("http://localhost:" + port.group(1) + "/api/users/42").contains("user 42"));
    assertTrue(get("http://localhost:" + port.group(1) + "/api/orders/7/items/3").contains("item 3 of order 7"));

    Path snapshots = hubDir.resolve("received/snapshots");
    waitFor(() -> allText(snapshots).contains("/users/{id}") && allText(snapshots).contains("/orders/{orderId}/items/{itemId}"), 120,
        "events with both route templates; received:\n" + allText(snapshots) + "\napp output:\n" + read(log));
    String events = allText(snapshots);
    assertTrue(events, events.contains("\"path\":\"/users/{id}\""));
    assertTrue(events, events.contains("\"path\":\"/orders/{orderId}/items/{itemId}\""));
    assertTrue(events, events.contains("\"methods\":[\"GET\"]"));
  }

  private Process startApp(Path log) throws Exception {
    Path tls = hubDir.resolve("tls");
    Path tmp = Files.createDirectories(work.resolve("tmp"));
    List<String> cmd = new ArrayList<>(Arrays.asList(JAVA,
        "-javaagent:" + Paths.get(System.getProperty("agent.jar")),
        "-Dqrebel.auth_token=stub-token",
        "-Dqrebel.api.url=" + read(hubDir.resolve("hub.url")).trim(),
        "-Dqrebel.check_certificates=false",
        "-Dqrebel.auto_update=false",
        "-Dqrebel.app.name=mappings-it",
        "-Dqrebel.app.version=1.0",
        "-Dqrebel.app.build=1",
        "-Djdk.net.hosts.file=" + hubDir.resolve("hosts"),
        "-Djavax.net.ssl.trustStore=" + tls.resolve("truststore.p12"),
        "-Djavax.net.ssl.trustStorePassword=changeit",
        "-Djavax.net.ssl.trustStoreType=PKCS12",
        "-Duser.home=" + Files.createDirectories(work.resolve("home")),
        "-Djava.io.tmpdir=" + tmp,
        "-cp", appClassPath(),
        JerseyApp.class.getName(), work.resolve("tomcat").toString()));
    return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
  }

  /**
   * The test class path without this project's own classes and jars (the agent core and the
   * plug-ins are test dependencies; the application must get them only through the agent). A
   * manifest-only jar (the test runner's) is followed to the entries it names.
   */
  private static String appClassPath() throws Exception {
    Path root = Paths.get(System.getProperty("basedir", ".")).toAbsolutePath().resolve("..").normalize();
    List<String> keep = new ArrayList<>();
    keep.add(Paths.get(JerseyApp.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString());
    for (Path entry : expand(System.getProperty("java.class.path"))) {
      Path p = entry.toAbsolutePath().normalize();
      if (!p.startsWith(root) && !p.toString().contains(File.separator + "talnolio" + File.separator)) {
        keep.add(p.toString());
      }
    }
    return String.join(File.pathSeparator, keep);
  }

  private static List<Path> expand(String classPath) throws Exception {
    List<Path> entries = new ArrayList<>();
    for (String entry : classPath.split(File.pathSeparator)) {
      Path p = Paths.get(entry);
      String manifestPath = null;
      if (entry.endsWith(".jar") && Files.isRegularFile(p)) {
        try (java.util.jar.JarFile jar = new java.util.jar.JarFile(p.toFile())) {
          java.util.jar.Manifest manifest = jar.getManifest();
          manifestPath = manifest == null ? null : manifest.getMainAttributes().getValue("Class-Path");
        }
      }
      if (manifestPath == null) {
        entries.add(p);
      } else {
        for (String ref : manifestPath.trim().split("\\s+")) {
          entries.add(Paths.get(p.toAbsolutePath().getParent().toUri().resolve(ref)));
        }
      }
    }
    return entries;
  }

  private static String get(String url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try (InputStream in = connection.getInputStream()) {
      return new String(readAll(in), StandardCharsets.UTF_8);
    } finally {
      connection.disconnect();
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

  private static String allText(Path dir) throws IOException {
    if (!Files.isDirectory(dir)) {
      return "";
    }
    try (Stream<Path> files = Files.walk(dir)) {
      List<Path> list = files.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
      StringBuilder sb = new StringBuilder();
      for (Path f : list) {
        sb.append(read(f)).append('\n');
      }
      return sb.toString();
    }
  }

  private static String read(Path file) throws IOException {
    return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
  }

  private static byte[] readAll(InputStream in) throws IOException {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0; ) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }
}
