package com.talnolio.xhub.agent;

import static com.talnolio.xhub.agent.AgentRun.files;
import static com.talnolio.xhub.agent.AgentRun.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * An application started under the agent, pointed at the stand-in hub (stubs/hub, run from its
 * source in a child JVM): the hub's folder shows the agent's config request and its metrics; a
 * refused config is printed and not asked again; a config failed at first is asked again by a later
 * event, then delivered, the dashboard shown and the agent metrics sent, and an event made while it
 * fails is delivered with the project once the hub answers; a newer agent served by the hub is
 * downloaded.
 */
public class HubIT {

  private AgentRun run;

  @Before
  public void startHub() throws Exception {
    run = AgentRun.startHub("hub-it");
  }

  @After
  public void stop() throws Exception {
    run.stop();
  }

  @Test
  public void agentFetchesConfigAndReportsMetrics() throws Exception {
    startApp();

    Path config = run.hubDirectory().resolve("received/config");
    Path metrics = run.hubDirectory().resolve("received/metrics");
    run.waitFor(() -> !files(config, ".json").isEmpty() && !files(metrics, "-agent.json").isEmpty(), 90,
        "the config request and the agent metrics");

    String request = read(files(config, ".json").get(0));
    assertTrue(request, request.contains("\"name\":\"hub-it\"") && request.contains("\"sendsE2EProjectId\":true"));
    String agentMetrics = read(files(metrics, "-agent.json").get(0));
    assertTrue(agentMetrics, agentMetrics.contains("\"vmInfo\"") && agentMetrics.contains("\"jvmVersion\"")
        && agentMetrics.contains("\"agentVersion\"") && agentMetrics.contains("\"implVersion\":"
        + System.getProperty("agent.implementation.version")));
    String out = run.applicationOutput();
    assertTrue(out, out.contains("Check the project dashboard at 'https://local.hub.example:"));
  }

  @Test
  public void configRefusedWithClientErrorIsPrintedAndNotAskedAgain() throws Exception {
    refuseConfig("403");
    startApp();

    run.waitFor(() -> run.applicationOutput().contains("Will not retry contacting server due to client error."), 90, "the refusal");
    String out = run.applicationOutput();
    assertTrue(out, out.contains("with HTTP response 403") && out.contains("Refused by the hub stand-in"));
    Thread.sleep(3000);
    assertEquals(1, files(run.hubDirectory().resolve("received/config"), ".json").size());
    assertTrue(files(run.hubDirectory().resolve("received/metrics"), ".json").isEmpty());
  }

  @Test
  public void configFailedAtFirstIsAskedAgainByALaterEventThenDelivered() throws Exception {
    refuseConfig("503");
    String base = TomcatRequestsIT.startApp(run, null);
    waitForFailedConfigs(1);
    refuseConfig("");

    AgentRun.getOk(base + "/hello?name=h");
    run.waitForRequest("/shop/hello", 90);
    // the first config answered still shows the dashboard and starts the agent metrics
    run.waitFor(() -> !files(run.hubDirectory().resolve("received/metrics"), "-agent.json").isEmpty(), 90, "the agent metrics");
    assertTrue(run.applicationOutput(), run.applicationOutput().contains("Check the project dashboard at"));
  }

  @Test
  public void eventMadeWhileTheConfigFailsCarriesTheProjectOnceTheHubAnswers() throws Exception {
    refuseConfig("503");
    String base = TomcatRequestsIT.startApp(run, "hub-it");
    waitForFailedConfigs(1);
    AgentRun.getOk(base + "/hello?name=o");
    // its delivery asks again, refused too; a later try is answered and the event carries the project
    waitForFailedConfigs(2);
    refuseConfig("");

    run.waitForRequest("/shop/hello", 90);
  }

  @Test
  public void newerAgentServedByTheHubLandsBesideTheAgent() throws Exception {
    Path served = Files.createDirectories(run.hubDirectory().resolve("agent")).resolve("update.jar");
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.SPECIFICATION_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "999");
    new JarOutputStream(Files.newOutputStream(served), manifest).close();
    // a copy of the agent, so that the update lands in this test's folder
    Path agentJar = Files.copy(AgentRun.AGENT_JAR, run.work().resolve("qrebel-agent.jar"));
    run.startApplication(run.agentCommand("hub-it", agentJar, "-Dqrebel.auto_update=true"),
        AgentRun.classPathOf(App.class.getName()), App.class.getName(), "120000");

    Path updates = run.work().resolve("agent");
    run.waitFor(() -> Files.exists(updates.resolve("latest.txt")), 90, "the update");
    assertEquals("1.0-999", read(updates.resolve("latest.txt")));
    assertTrue(Arrays.equals(Files.readAllBytes(served), Files.readAllBytes(updates.resolve("qrebel-agent-1.0-999.jar"))));
  }

  /** Waits until the agent printed that many failed config requests. */
  private void waitForFailedConfigs(int count) throws Exception {
    run.waitFor(() -> run.applicationOutput().split("will retry contacting server later", -1).length > count, 90, "the failed configs");
  }

  /** The hub answers the config with that status from now on (empty: with the config). */
  private void refuseConfig(String status) throws Exception {
    Path state = run.hubDirectory().resolve("hub.properties");
    Files.write(state, read(state).replaceAll("config.status=.*\n", "config.status=" + status + "\n").getBytes(StandardCharsets.UTF_8));
  }

  private void startApp() throws Exception {
    run.startApplication(run.agentCommand("hub-it"), AgentRun.classPathOf(App.class.getName()), App.class.getName(), "120000");
  }

  /** The application: it only lives for the given milliseconds. */
  public static final class App {
    public static void main(String[] args) throws Exception {
      System.out.println("app started");
      Thread.sleep(Long.parseLong(args[0]));
    }
  }
}
