package com.talnolio.xhub.agent;

import static com.talnolio.xhub.agent.AgentRun.files;
import static com.talnolio.xhub.agent.AgentRun.getOk;
import static com.talnolio.xhub.agent.AgentRun.read;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The servlet application of TomcatRequestsIT under the agent and the stand-in hub (stubs/hub, run
 * from its source in a child JVM): with application discovery on, a request makes the agent name
 * the application after its context path and post it to /metrics/app; with no version or build
 * configured, the agent finds a build in the application's jars and posts it to /metrics/version.
 */
public class DiscoveryIT {

  private AgentRun run;

  @Before
  public void startHub() throws Exception {
    run = AgentRun.startHub("discovery-it");
  }

  @After
  public void stop() throws Exception {
    run.stop();
  }

  @Test
  public void discoveredApplicationIsPostedToTheHub() throws Exception {
    String base = startApp(run.agentCommand("discovery-it", "-Dqrebel.app_auto_discovery=true"));
    getOk(base + "/hello?name=d");

    String app = waitForMetrics("-app.json", "\"key\":\"/shop\"");
    assertTrue(app, app.contains("\"appInfo\":{\"name\":\"shop\"") && app.contains("\"appNameSource\":{\"type\":\"WEB_APP_CONTEXT_PATH\"}"));
  }

  @Test
  public void buildFoundInTheApplicationsJarsIsPostedToTheHub() throws Exception {
    List<String> command = run.agentCommand("discovery-it");
    command.removeIf(option -> option.startsWith("-Dqrebel.app.version=") || option.startsWith("-Dqrebel.app.build="));
    startApp(command);

    String version = waitForMetrics("-version.json", "\"buildSource\"");
    assertTrue(version, version.contains("\"appInfo\":{\"name\":\"discovery-it\",\"build\":\"")
        && version.contains("\"buildSource\":{\"type\":\"ARTIFACT_CHECKSUM\",\"url\":\"jar:file:"));
  }

  /** Starts the application and waits for Tomcat; the base URL of its context. */
  private String startApp(List<String> command) throws Exception {
    Path portFile = run.work().resolve("port");
    run.startApplication(command,
        AgentRun.classPathOf(TomcatRequestsIT.App.class.getName(), "org.apache.catalina.startup.Tomcat", "javax.annotation.Resource"),
        TomcatRequestsIT.App.class.getName(), run.work().resolve("tomcat").toString(), portFile.toString());
    run.waitFor(() -> Files.exists(portFile), 90, "Tomcat to start");
    return "http://localhost:" + read(portFile).trim() + "/shop";
  }

  /** The first metrics file of that kind holding the text, once it arrives at the hub. */
  private String waitForMetrics(String suffix, String text) throws Exception {
    Path metrics = run.hubDirectory().resolve("received/metrics");
    String[] found = new String[1];
    run.waitFor(() -> {
      for (Path file : files(metrics, suffix)) {
        String content = read(file);
        if (content.contains(text)) {
          found[0] = content;
          return true;
        }
      }
      return false;
    }, 90, "metrics " + suffix + " with " + text);
    return found[0];
  }
}
