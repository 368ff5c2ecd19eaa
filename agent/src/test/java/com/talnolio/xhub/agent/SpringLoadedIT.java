package com.talnolio.xhub.agent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import example.springloaded.PlainApp;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A program started with the agent and then the SpringLoaded agent (-javaagent twice), as a user
 * of both does: the agent switches SpringLoaded off before its premain runs and says so, so
 * SpringLoaded rewrites none of the program's classes (on this JVM it would fail on each of them)
 * and the program runs.
 */
public class SpringLoadedIT {

  private AgentRun run;

  @Before
  public void startHub() throws Exception {
    run = AgentRun.startHub("springloaded-it");
  }

  @After
  public void stop() throws Exception {
    run.stop();
  }

  @Test
  public void springLoadedIsSwitchedOff() throws Exception {
    String springLoaded = AgentRun.classPathOf("org.springsource.loaded.agent.SpringLoadedAgent");
    Process app = run.startApplication(run.agentCommand("springloaded-it", "-Duser.home=" + run.directory("home"),
        "-javaagent:" + springLoaded), AgentRun.classPathOf(PlainApp.class.getName()), PlainApp.class.getName());
    assertTrue(app.waitFor(120, TimeUnit.SECONDS));
    String output = run.applicationOutput();
    assertTrue(output, output.contains("### Disabling spring-loaded agent."));
    assertTrue(output, output.contains("app ran"));
    assertFalse(output, output.contains("org.springsource.loaded"));
  }
}
