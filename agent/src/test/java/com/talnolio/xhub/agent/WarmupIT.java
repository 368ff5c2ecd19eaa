package com.talnolio.xhub.agent;

import static com.talnolio.xhub.agent.AgentRun.getOk;
import static com.talnolio.xhub.agent.AgentRun.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import example.warmup.WarmupApp;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.catalina.startup.Tomcat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Warm-up timing, run as a user runs it: an application on embedded Tomcat 9 under the agent
 * (stand-in hub from stubs/hub) with warm-up detection on, whose servlet Tomcat loads and
 * initialises (200 ms, and a call to the application) on the first request. That request's event
 * carries the time spent on it as warm-up duration and the call as warm-up IO; the next request's
 * event carries neither.
 */
public class WarmupIT {

  private AgentRun run;

  @Before
  public void startHub() throws Exception {
    run = AgentRun.startHub("warmup-it");
  }

  @After
  public void stop() throws Exception {
    run.stop();
  }

  @Test
  public void firstRequestCarriesWarmupTimingALaterOneNone() throws Exception {
    Path portFile = run.work().resolve("port");
    run.startApplication(run.agentCommand("warmup-it", "-Dqrebel.warmup_detection=true",
            "-Dxrebel.traces.time_provider=nano", "-Duser.home=" + run.directory("home")),
        AgentRun.classPathOf(WarmupApp.class.getName(), Tomcat.class.getName(), "javax.annotation.Resource"),
        WarmupApp.class.getName(), run.work().resolve("tomcat").toString(), portFile.toString());
    run.waitFor(() -> Files.exists(portFile), 90, "Tomcat to start");
    // the class loaders to time were all taken (java.lang.ClassLoader among them)
    assertFalse(run.applicationOutput(), run.applicationOutput().contains("could not be processed"));
    // the agent has its settings from the hub: the first request does not wait for them
    run.waitFor(() -> !AgentRun.files(run.hubDirectory().resolve("received/config"), ".json").isEmpty(), 90, "the config request");
    Thread.sleep(2000);
    String base = "http://localhost:" + read(portFile).trim() + "/app";

    long before = System.currentTimeMillis();
    assertEquals("page", getOk(base + "/page?n=1"));
    long took = System.currentTimeMillis() - before;
    run.waitFor(() -> run.requestSnapshots("/app/page").size() == 1, 90, "the first request's event");
    assertEquals("page", getOk(base + "/page?n=2"));
    run.waitFor(() -> run.requestSnapshots("/app/page").size() == 2, 90, "the second request's event");

    String first = null;
    String second = null;
    for (String snapshot : run.requestSnapshots("/app/page")) {
      if (snapshot.contains("{\"name\":\"n\",\"value\":\"1\"}")) {
        first = snapshot;
      } else {
        second = snapshot;
      }
    }
    // µs: at least the servlet's 200 ms start, within the request
    long warmup = warmupMicros(first);
    assertTrue(first, warmup >= 200000 && warmup <= took * 1000L);
    // Tomcat's allocate of the servlet is timed on every request: a few µs at most once it is up
    assertTrue(second, warmupMicros(second) < 1000);
    // the call the servlet makes as it starts is the first request's one warm-up IO event
    assertEquals(first, 1, first.split("\"isWarmup\":true").length - 1);
    assertTrue(first, first.contains("\"warmupIoCount\":1,"));
    assertTrue(second, second.contains("\"warmupIoCount\":0,"));
  }

  /** The root event's warm-up duration (µs), checked to equal the one of the event's stats. */
  private static long warmupMicros(String snapshot) {
    Matcher stats = Pattern.compile("\"eventStats\":\\{.*?\"warmupDuration\":(\\d+)").matcher(snapshot);
    Matcher root = Pattern.compile("\"rootEvent\":\\{.*?\"warmupDuration\":(\\d+)").matcher(snapshot);
    assertTrue(snapshot, stats.find() && root.find());
    assertEquals(snapshot, stats.group(1), root.group(1));
    return Long.parseLong(root.group(1));
  }
}
