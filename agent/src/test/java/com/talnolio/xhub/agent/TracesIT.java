package com.talnolio.xhub.agent;

import static com.talnolio.xhub.agent.AgentRun.eventHolding;
import static com.talnolio.xhub.agent.AgentRun.getOk;
import static com.talnolio.xhub.agent.AgentRun.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.tracesapp.TracesApp;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Method traces, top methods, exceptions and async work, run as a user runs them: servlets on
 * embedded Tomcat 9 under the agent (stand-in hub from stubs/hub), one test per job. One servlet
 * calls three of its methods (one slow), throws and catches an exception whose stack it reads, and
 * waits for a task it hands to an executor: its event at the hub holds the three methods with the
 * slow one's share of the time, the exception with its stack, and the task as an async child. A
 * request that does none of these gives an event with a bare tree. Every sampled tree is counted
 * for the top methods, which the agent reports to its log (its tracking events go to the no-op
 * handler the agent binds, so the hub gets none).
 */
public class TracesIT {

  private static final String SERVLET = "com.example.tracesapp.TracesApp$WorkServlet";

  private static AgentRun run;
  private static String base;

  @BeforeClass
  public static void startApplication() throws Exception {
    run = AgentRun.startHub("traces-it");
    Path portFile = run.work().resolve("port");
    run.startApplication(run.agentCommand("traces-it", "-Dxrebel.traces.time_provider=nano",
            "-Duser.home=" + run.directory("home"),
            // every tree is counted, and a method sampled once is enough to be reported
            "-Dxrebel.traces.top.sampling_percent=100", "-Dxrebel.traces.top.count_threshold=2047",
            "-D" + TOP_METHODS_LOG_LEVEL + "=trace",
            // an event waits at most 2 s for the children its request left running
            "-Dxrebel.async.wait_timeout.sec=2"),
        AgentRun.classPathOf(TracesApp.class.getName(), Tomcat.class.getName(), "javax.annotation.Resource"),
        TracesApp.class.getName(), run.work().resolve("tomcat").toString(), portFile.toString());
    run.waitFor(() -> Files.exists(portFile), 90, "Tomcat to start");
    base = "http://localhost:" + read(portFile).trim() + "/traces";
  }

  @AfterClass
  public static void stop() throws Exception {
    run.stop();
  }

  /** The agent's own log level setting (relocated slf4j simple logger) for its TopMethods log. */
  private static final String TOP_METHODS_LOG_LEVEL = "com.talnolio.xhub.agent.bundled.org.slf4j.simpleLogger.log.TopMethods";

  /** The event of a GET of the path, which must answer the text. */
  private static String eventOf(String path, String answer) throws Exception {
    assertEquals(answer, getOk(base + path));
    return run.waitForRequest("/traces" + path, 90);
  }

  @Test
  public void traceHoldsTheOwnMethodsWithTheSlowOnesTime() throws Exception {
    String worked = eventOf("/work", "one two slow caught at failingStep child");
    String one = node(worked, "stepOne");
    String two = node(worked, "stepTwo");
    String slow = node(worked, "slowStep");
    assertTrue(worked, one.contains("\"class\":\"" + SERVLET + "\""));
    // 400 of about 500 ms: the slow method holds most of the request, each 20 ms step a few percent
    assertTrue(slow, cumulativeTime(slow) >= 50 && cumulativeTime(slow) < 100);
    assertTrue(one, cumulativeTime(one) > 1 && cumulativeTime(one) < cumulativeTime(slow));
    assertTrue(two, cumulativeTime(two) > 1 && cumulativeTime(two) < cumulativeTime(slow));
  }

  @Test
  public void theMostInvokedMethodIsReported() throws Exception {
    assertTrue(getOk(base + "/hot").startsWith("hot "));
    Path agentLog = run.work().resolve("home/.qrebel-agent/qrebel-agent.log");
    Pattern reported = Pattern.compile(
        "TopMethods - TopMethods\\.percentage=([0-9.]+) for com\\.example\\.tracesapp\\.TracesApp\\$HotServlet\\.hot\\s");
    run.waitFor(() -> reported.matcher(read(agentLog)).find(), 60, "the top methods in the agent log");
    Matcher m = reported.matcher(read(agentLog));
    assertTrue(m.find());
    // every 2048th call of the tree is counted: nearly all of them are calls of that method
    assertTrue(m.group(), Double.parseDouble(m.group(1)) > 90);
    assertTrue(read(agentLog), read(agentLog).matches("(?s).*TopMethods - TopMethods: \\[TopMethod \\[methodId=\\d+, count=1[0-9]{2}\\].*"));
  }

  @Test
  public void eventHoldsTheExceptionWithItsStack() throws Exception {
    String worked = eventOf("/work", "one two slow caught at failingStep child");
    // the exception event's description, the one with the whole stack
    String exception = object(worked, worked.indexOf("\"stackTrace\":["));
    assertTrue(exception, exception.contains("\"class\":\"java.lang.IllegalStateException\""));
    assertTrue(exception, exception.contains("\"message\":\"step failed\""));
    assertTrue(exception, exception.contains("\"method\":\"failingStep\"") && exception.contains("\"method\":\"doGet\""));
  }

  @Test
  public void exceptionKeptByAFutureTaskOnTheRequestThreadIsInTheEvent() throws Exception {
    String event = eventOf("/inline", "task failed");
    String exception = object(event, event.indexOf("\"stackTrace\":["));
    assertTrue(exception, exception.contains("\"class\":\"java.lang.UnsupportedOperationException\""));
    assertTrue(exception, exception.contains("\"message\":\"inline task failed\""));
    assertTrue(exception, exception.contains("\"class\":\"com.example.tracesapp.TracesApp$FailingTask\""));
  }

  @Test
  public void exceptionThatReachesTheContainerIsInTheEvent() throws Exception {
    assertEquals("500", AgentRun.get(base + "/fail")[0]);
    String event = run.waitForRequest("/traces/fail", 90);
    String exception = object(event, event.indexOf("\"stackTrace\":["));
    assertTrue(exception, exception.contains("\"class\":\"javax.servlet.ServletException\""));
    assertTrue(exception, exception.contains("\"message\":\"servlet failed\""));
    assertTrue(exception, exception.contains("\"class\":\"com.example.tracesapp.TracesApp$FailServlet\""));
  }

  @Test
  public void exceptionsFromTheSamePlaceAreOneEventWithTheirCount() throws Exception {
    String event = eventOf("/repeat", "3 failed");
    assertEquals(event, 1, event.split("\"stackTrace\":\\[").length - 1);
    String exception = eventHolding(event, "\"stackTrace\":[");
    assertTrue(exception, exception.contains("\"message\":\"check failed\"") && exception.endsWith("\"count\":3}"));
  }

  @Test
  public void taskHandedToAnExecutorIsAChildJoinedWhereTheRequestWaits() throws Exception {
    String worked = eventOf("/work", "one two slow caught at failingStep child");
    String child = eventHolding(worked, "\"type\":\"async\"");
    assertTrue(child, child.contains("\"status\":\"completed\""));
    String task = node(child, "call");
    assertTrue(task, task.contains("\"class\":\"com.example.tracesapp.TracesApp$ChildTask\""));
    String childId = idOf(child);
    assertTrue(worked, worked.contains("\"type\":\"fork\",\"eventId\":\"" + childId + "\""));
    assertTrue(worked, worked.contains("\"type\":\"join\",\"eventId\":\"" + childId + "\""));
  }

  @Test
  public void childLastsAsLongAsItsTaskNotUntilTheRequestEnds() throws Exception {
    String worked = eventOf("/work", "one two slow caught at failingStep child");
    // µs: the 50 ms task, not the 440 ms the request works on after handing it over
    long duration = AgentRun.durationHolding(worked, "\"type\":\"async\"");
    assertTrue(worked, duration >= 50000 && duration < 200000);
  }

  @Test
  public void eventWaitsForAChildTheRequestLeftRunning() throws Exception {
    String event = eventOf("/later", "later");
    String child = eventHolding(event, "\"type\":\"async\"");
    assertTrue(child, child.contains("\"status\":\"completed\""));
    assertTrue(child, child.contains("\"class\":\"com.example.tracesapp.TracesApp$LaterTask\""));
  }

  @Test
  public void eventStopsWaitingForAChildAtTheTimeout() throws Exception {
    // the 6 s task outlasts the 2 s wait: the event goes without it, the child marked timed out
    String event = eventOf("/never", "later");
    String child = eventHolding(event, "\"type\":\"async\"");
    assertTrue(child, child.contains("\"status\":\"timedOut\""));
  }

  @Test
  public void newThreadIsAChildJoinedWhereTheRequestWaits() throws Exception {
    String event = eventOf("/thread", "thread");
    String child = eventHolding(event, "\"type\":\"async\"");
    assertTrue(child, child.contains("\"class\":\"com.example.tracesapp.TracesApp$ThreadWork\""));
    String childId = idOf(child);
    assertTrue(event, event.contains("\"type\":\"fork\",\"eventId\":\"" + childId + "\""));
    assertTrue(event, event.contains("\"type\":\"join\",\"eventId\":\"" + childId + "\",\"class\":\"java.lang.Thread\""));
  }

  @Test
  public void requestThatDoesNoneOfTheseGivesABareTree() throws Exception {
    String plain = eventOf("/plain", "plain");
    assertFalse(plain, plain.contains("stepOne") || plain.contains("slowStep"));
    assertFalse(plain, plain.contains("\"type\":\"exception\"") || plain.contains("\"type\":\"async\""));
    assertTrue(plain, plain.contains("\"trace\":{"));
    // the root and the servlet's doGet, nothing under them
    String tree = AgentRun.objectAt(plain, plain.indexOf("\"trace\":{") + "\"trace\":".length());
    assertEquals(tree, 2, tree.split("\"method\":").length - 1);
  }

  /** The id of the event (its first field). */
  private static String idOf(String event) {
    Matcher m = Pattern.compile("^\\{\"id\":\"([0-9a-f-]+)\"").matcher(event);
    assertTrue(event, m.find());
    return m.group(1);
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
}
