package com.talnolio.xhub.agent;

import static com.talnolio.xhub.agent.AgentRun.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import example.custom.NightlyJob;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Custom entry points, run as a user runs them: a plain Java program (no web container) under the
 * agent (stand-in hub from stubs/hub) whose main calls two methods named as entry points in the
 * profiling-config.xml of the agent's config folder, one named plainly and one by a name template
 * appended to its name, and the implementation of an interface named there. The hub receives a
 * CUSTOM event for each, named as the file says; with no app name set too, the events built before
 * the hub's config answer names the application waiting for it. A malformed file is reported in
 * the agent's log and the program still runs.
 */
public class CustomEntryPointsIT {

  private AgentRun run;
  private Path home;

  @Before
  public void startHub() throws Exception {
    run = AgentRun.startHub("custom-it");
    home = run.directory("home");
  }

  @After
  public void stop() throws Exception {
    run.stop();
  }

  @Test
  public void eachEntryPointCallBecomesANamedCustomEvent() throws Exception {
    writeEntryPoints();
    startJob("custom-it");

    waitForCustomEvents(3);
    String imported = eventOf("importOrders");
    assertTrue(imported, imported.contains("\"entryPoint\":{\"type\":\"custom\",\"name\":\"Order import\"}"));
    assertTrue(imported, imported.contains("\"description\":{\"type\":\"custom\""));
    String report = eventOf("sendReport");
    // appended to no name: the name, beside the method's own aggregation
    assertTrue(report, report.contains("\"entryPoint\":{\"type\":\"custom\",\"aggregation\":{\"type\":\"method\","
        + "\"endpointClass\":\"example.custom.NightlyJob\",\"endpointMethod\":\"sendReport\"},\"name\":\"NightlyJob report via sendReport\"}"));
    // one run of the program, one run id
    assertTrue(report, report.contains(imported.substring(imported.indexOf("\"runInfo\""), imported.indexOf("\"timeZone\""))));
    // an interface named: its implementation's method
    String cleanup = eventOf("run");
    assertTrue(cleanup, cleanup.contains("\"endpointClass\":\"example.custom.CleanupStep\""));
    assertTrue(cleanup, cleanup.contains("\"entryPoint\":{\"type\":\"custom\",\"name\":\"Clean-up\"}"));
  }

  @Test
  public void withoutAnAppNameEveryEventArrivesNamedByTheHub() throws Exception {
    writeEntryPoints();
    startJob(null);

    waitForCustomEvents(3);
    assertTrue(eventOf("importOrders"), eventOf("importOrders").contains("\"name\":\"Stub Project\""));
  }

  @Test
  public void malformedFileIsReportedAndTheProgramStillRuns() throws Exception {
    writeConfig("<profilingConfig>\n  <entryPoint class=\"example.custom.NightlyJob\" method=\"importOrders\">\n</profilingConfig>\n");
    Process job = startJob("custom-it");

    assertEquals(0, job.exitValue());
    String agentLog = read(home.resolve("qrebel-agent.log"));
    assertTrue(agentLog, agentLog.contains("Error loading custom profiling configuration. Custom profiling will be disabled."));
    // the agent delivers what it has before the program's end
    assertEquals(new ArrayList<String>(), customEvents());
  }

  /** Two methods and an interface named as entry points. */
  private void writeEntryPoints() throws Exception {
    writeConfig("<profilingConfig>\n"
        + "  <entryPoint class=\"example.custom.NightlyJob\" method=\"importOrders\" setName=\"Order import\"/>\n"
        + "  <entryPoint class=\"example.custom.NightlyJob\" method=\"sendReport\" appendToName=\"${class} report via ${method}\"/>\n"
        + "  <entryPoint class=\"example.custom.Step\" method=\"run\" setName=\"Clean-up\"/>\n"
        + "</profilingConfig>\n");
  }

  private void writeConfig(String xml) throws Exception {
    Files.write(home.resolve("profiling-config.xml"), xml.getBytes(StandardCharsets.UTF_8));
  }

  /** Runs the program (app name null: none) to its end with the agent's folder in the work folder; it must finish its work. */
  private Process startJob(String applicationName) throws Exception {
    Process job = run.startApplication(run.agentCommand(applicationName, "-Duser.home=" + home, "-Dqrebel.metadata.path=" + home),
        AgentRun.classPathOf(NightlyJob.class.getName()), NightlyJob.class.getName());
    assertTrue(job.waitFor(120, TimeUnit.SECONDS));
    assertTrue(run.applicationOutput(), run.applicationOutput().contains("job done: 3 orders, daily report sent, temp cleared"));
    return job;
  }

  /** Waits (the program has ended, its agent delivering at exit) until the hub holds that many custom events. */
  private void waitForCustomEvents(int count) throws Exception {
    long end = System.currentTimeMillis() + 90000;
    while (customEvents().size() < count) {
      assertTrue("custom events at the hub: " + customEvents() + "\nuploads:\n"
          + read(run.hubDirectory().resolve("received/uploads.log")) + "\noutput:\n" + run.applicationOutput(),
          System.currentTimeMillis() < end);
      Thread.sleep(200);
    }
  }

  /** The snapshots of custom events the hub holds. */
  private List<String> customEvents() throws Exception {
    List<String> found = new ArrayList<>();
    for (Path file : AgentRun.files(run.hubDirectory().resolve("received/snapshots"), ".json")) {
      String snapshot = read(file);
      if (snapshot.contains("\"summary\":{\"type\":\"custom\"")) {
        found.add(snapshot);
      }
    }
    return found;
  }

  /** The custom event of the method. */
  private String eventOf(String method) throws Exception {
    for (String snapshot : customEvents()) {
      if (snapshot.contains("\"endpointMethod\":\"" + method + "\"")) {
        return snapshot;
      }
    }
    throw new AssertionError("no custom event of " + method + " in " + customEvents());
  }
}
