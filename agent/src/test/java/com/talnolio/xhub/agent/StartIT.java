package com.talnolio.xhub.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;

/**
 * An application started with `-javaagent:<agent jar>`: with a token the agent boots and logs to its
 * file, without one it says it is disabled, given twice it warns; the application's main runs in
 * every case.
 */
public class StartIT {

  private static final String AGENT = "-javaagent:" + AgentRun.AGENT_JAR;

  private Path home;
  private Path log;

  @Before
  public void createHome() throws Exception {
    Path work = Files.createTempDirectory("start-it");
    home = work.resolve("home");
    log = work.resolve("app.log");
    Files.createDirectories(work.resolve("tmp"));
  }

  @Test
  public void bootsWithToken() throws Exception {
    String out = run(AGENT, "-Dqrebel.auth_token=t");
    assertTrue(out, out.contains(" QRebel Agent " + System.getProperty("agent.specification.version")));
    assertFalse(out, out.contains("Failed to initialize"));
    String agentLog = new String(Files.readAllBytes(home.resolve("qrebel-agent.log")), StandardCharsets.UTF_8);
    assertTrue(agentLog, agentLog.contains(" QRebel Agent ") && agentLog.contains("System properties found:"));
  }

  @Test
  public void disabledWithoutToken() throws Exception {
    String out = run(AGENT);
    assertTrue(out, out.contains("Missing required QRebel configuration property. The agent will be disabled!"));
    assertTrue(out, out.contains("-Dqrebel.auth_token="));
  }

  @Test
  public void warnsWhenGivenTwice() throws Exception {
    String out = run(AGENT, AGENT, "-Dqrebel.auth_token=t");
    assertTrue(out, out.contains("You have multiple '") && out.contains("'s as -javaagent in your server startup script"));
  }

  /** Runs App under the given JVM options; the app must print its line and exit normally. */
  private String run(String... options) throws Exception {
    List<String> cmd = new ArrayList<>();
    cmd.add(AgentRun.JAVA);
    cmd.addAll(Arrays.asList(options));
    cmd.addAll(Arrays.asList(
        "-Dqrebel.api.url=https://local.hub.example:8443/",
        "-Dqrebel.check_certificates=false",
        // Keeps the run away from the user's ~/.qrebel-agent (settings, log) and temp folder.
        "-Dqrebel.metadata.path=" + home,
        "-Djava.io.tmpdir=" + log.resolveSibling("tmp"),
        "-cp", Paths.get(App.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
        App.class.getName()));
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile());
    pb.environment().keySet().removeIf(k -> k.startsWith("qrebel.") || k.startsWith("xrebel."));
    Process p = pb.start();
    boolean done = p.waitFor(120, TimeUnit.SECONDS);
    if (!done) {
      p.destroyForcibly().waitFor();
    }
    String out = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
    assertTrue("still running after 120 s:\n" + out, done);
    assertEquals(out, 0, p.exitValue());
    assertTrue(out, out.contains("Hello from the application"));
    return out;
  }

  /** The application. */
  public static final class App {
    public static void main(String[] args) {
      System.out.println("Hello from the application");
    }
  }
}
