package com.talnolio.xhub.agent;

import static org.junit.Assert.assertTrue;

import example.messaging.Tick;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * An application started under the agent and pointed at the stand-in hub (stubs/hub) schedules a
 * task at a fixed rate on a ScheduledThreadPoolExecutor that stops it after three runs: the hub
 * receives one event per run, named by the task class, with its schedule.
 */
public class ScheduledTasksIT {

  private AgentRun run;

  @Before
  public void startHub() throws Exception {
    run = AgentRun.startHub("scheduled-tasks-it");
  }

  @After
  public void stop() throws Exception {
    run.stop();
  }

  @Test
  public void eachRunOfAFixedRateTaskIsAnEventNamedByItsClass() throws Exception {
    run.startApplication(run.agentCommand("scheduled-tasks-it", "-Duser.home=" + run.directory("home")),
        System.getProperty("java.class.path"), App.class.getName(), "300000");
    run.waitForOutput("ran 3 times", 120, "three runs of the task");

    for (String event : run.waitForRootEvents(Tick.class.getName(), 3)) {
      assertTrue(event, event.contains("\"scheduleType\":\"fixedRate\"") && event.contains("\"period\":200"));
    }
  }

  /** The application: the task at a fixed rate of 200 ms; it shuts the executor down after three runs. */
  public static final class App {
    public static void main(String[] args) throws Exception {
      ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
      executor.scheduleAtFixedRate(new Tick(3, executor), 100, 200, TimeUnit.MILLISECONDS);
      Thread.sleep(Long.parseLong(args[0]));
    }
  }
}
