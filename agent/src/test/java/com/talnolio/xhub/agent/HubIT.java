package com.talnolio.xhub.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * An application started under the agent, pointed at the stand-in hub (stubs/hub, run from its
 * source in a child JVM): the hub's folder shows the agent's config request and its metrics; a
 * refused config is printed and not asked again; a newer agent served by the hub is downloaded.
 */
public class HubIT {

  private static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();

  private Path work;
  private Path hubDir;
  private Process hub;
  private Process app;

  @Before
  public void startHub() throws Exception {
    work = Files.createTempDirectory("hub-it");
    hubDir = work.resolve("hub");
    Path source = Paths.get(System.getProperty("basedir", "."))
        .resolve("../stubs/hub/src/main/java/com/talnolio/xhub/stub/hub/HubStub.java").normalize();
    hub = new ProcessBuilder(JAVA, source.toString(), "0", hubDir.toString())
        .redirectErrorStream(true).redirectOutput(work.resolve("hub.log").toFile()).start();
    waitFor(() -> Files.exists(hubDir.resolve("hub.url")), 120, "the hub to start", hub, work.resolve("hub.log"));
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
  public void agentFetchesConfigAndReportsMetrics() throws Exception {
    Path log = work.resolve("app.log");
    app = startApp(log);

    Path config = hubDir.resolve("received/config");
    Path metrics = hubDir.resolve("received/metrics");
    waitFor(() -> !files(config, ".json").isEmpty() && !files(metrics, "-agent.json").isEmpty(), 90,
        "the config request and the agent metrics", app, log);

    String request = read(files(config, ".json").get(0));
    assertTrue(request, request.contains("\"name\":\"hub-it\"") && request.contains("\"sendsE2EProjectId\":true"));
    String agentMetrics = read(files(metrics, "-agent.json").get(0));
    assertTrue(agentMetrics, agentMetrics.contains("\"vmInfo\"") && agentMetrics.contains("\"jvmVersion\"")
        && agentMetrics.contains("\"agentVersion\"") && agentMetrics.contains("\"implVersion\":"
        + System.getProperty("agent.implementation.version")));
    String out = read(log);
    assertTrue(out, out.contains("Check the project dashboard at 'https://local.hub.example:"));
  }

  @Test
  public void configRefusedWithClientErrorIsPrintedAndNotAskedAgain() throws Exception {
    Path state = hubDir.resolve("hub.properties");
    Files.write(state, read(state).replace("config.status=\n", "config.status=403\n").getBytes(StandardCharsets.UTF_8));
    Path log = work.resolve("app.log");
    app = startApp(log);

    waitFor(() -> read(log).contains("Will not retry contacting server due to client error."), 90, "the refusal", app, log);
    String out = read(log);
    assertTrue(out, out.contains("with HTTP response 403") && out.contains("Refused by the hub stand-in"));
    Thread.sleep(3000);
    assertEquals(1, files(hubDir.resolve("received/config"), ".json").size());
    assertTrue(files(hubDir.resolve("received/metrics"), ".json").isEmpty());
  }

  @Test
  public void newerAgentServedByTheHubLandsBesideTheAgent() throws Exception {
    Path served = Files.createDirectories(hubDir.resolve("agent")).resolve("update.jar");
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.SPECIFICATION_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "999");
    new JarOutputStream(Files.newOutputStream(served), manifest).close();
    // a copy of the agent, so that the update lands in this test's folder
    Path agentJar = Files.copy(Paths.get(System.getProperty("agent.jar")), work.resolve("qrebel-agent.jar"));
    Path log = work.resolve("app.log");
    app = startApp(log, agentJar, "-Dqrebel.auto_update=true");

    Path updates = work.resolve("agent");
    waitFor(() -> Files.exists(updates.resolve("latest.txt")), 90, "the update", app, log);
    assertEquals("1.0-999", read(updates.resolve("latest.txt")));
    assertTrue(Arrays.equals(Files.readAllBytes(served), Files.readAllBytes(updates.resolve("qrebel-agent-1.0-999.jar"))));
  }

  private Process startApp(Path log) throws IOException {
    return startApp(log, Paths.get(System.getProperty("agent.jar")), "-Dqrebel.auto_update=false");
  }

  private Process startApp(Path log, Path agentJar, String autoUpdate) throws IOException {
    Path tls = hubDir.resolve("tls");
    Path tmp = Files.createDirectories(work.resolve("tmp"));
    List<String> cmd = new ArrayList<>(Arrays.asList(JAVA,
        "-javaagent:" + agentJar,
        "-Dqrebel.auth_token=stub-token",
        "-Dqrebel.api.url=" + read(hubDir.resolve("hub.url")).trim(),
        "-Dqrebel.check_certificates=false",
        autoUpdate,
        "-Dqrebel.app.name=hub-it",
        "-Dqrebel.app.version=1.0",
        "-Dqrebel.app.build=1",
        "-Djdk.net.hosts.file=" + hubDir.resolve("hosts"),
        "-Djavax.net.ssl.trustStore=" + tls.resolve("truststore.p12"),
        "-Djavax.net.ssl.trustStorePassword=changeit",
        "-Djavax.net.ssl.trustStoreType=PKCS12",
        "-Djava.io.tmpdir=" + tmp,
        "-cp", Paths.get(App.class.getProtectionDomain().getCodeSource().getLocation().getPath()).toString(),
        App.class.getName(), "120000"));
    return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
  }

  /** The application: it only lives for the given milliseconds. */
  public static final class App {
    public static void main(String[] args) throws Exception {
      System.out.println("app started");
      Thread.sleep(Long.parseLong(args[0]));
    }
  }

  interface Condition {
    boolean met() throws Exception;
  }

  /** Waits until the condition holds, failing at the timeout or when the process ends first. */
  private static void waitFor(Condition condition, int seconds, String what, Process process, Path log) throws Exception {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!condition.met()) {
      if (!process.isAlive() && !condition.met()) {
        throw new AssertionError("Process ended before " + what + "; its output:\n" + read(log));
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("Timed out waiting for " + what + "; output:\n" + read(log));
      }
      Thread.sleep(200);
    }
  }

  private static List<Path> files(Path dir, String suffix) throws IOException {
    if (!Files.isDirectory(dir)) {
      return new ArrayList<>();
    }
    try (Stream<Path> s = Files.list(dir)) {
      return s.filter(p -> p.getFileName().toString().endsWith(suffix)).sorted().collect(Collectors.toList());
    }
  }

  private static String read(Path file) throws IOException {
    return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
  }
}
