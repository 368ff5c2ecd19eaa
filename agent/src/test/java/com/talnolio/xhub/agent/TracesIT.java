package com.talnolio.xhub.agent;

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
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Method traces, exceptions and async work, run as a user runs them: a servlet on embedded Tomcat 9
 * under the agent (stand-in hub from stubs/hub) calls three of its methods (one slow), throws and
 * catches an exception whose stack it reads, and waits for a task it hands to an executor. Its
 * event at the hub holds the three methods with the slow one's share of the time, the exception
 * with its stack, and the task as an async child. A request that does none of these gives an event
 * with a bare tree.
 */
public class TracesIT {

  private static final String SERVLET = "com.example.tracesapp.TracesApp$WorkServlet";

  private AgentRun run;

  @Before
  public void startHub() throws Exception {
    run = AgentRun.startHub("traces-it");
  }

  @After
  public void stop() throws Exception {
    run.stop();
  }

  @Test
  public void eventHoldsTheMethodsTheExceptionAndTheAsyncChild() throws Exception {
    Path portFile = run.work().resolve("port");
    run.startApplication(run.agentCommand("traces-it", "-Dxrebel.traces.time_provider=nano",
            "-Duser.home=" + run.directory("home")),
        AgentRun.classPathOf(TracesApp.class.getName(), Tomcat.class.getName(), "javax.annotation.Resource"),
        TracesApp.class.getName(), run.work().resolve("tomcat").toString(), portFile.toString());
    run.waitFor(() -> Files.exists(portFile), 90, "Tomcat to start");
    String base = "http://localhost:" + read(portFile).trim() + "/traces";

    assertEquals("one two slow caught at failingStep child", getOk(base + "/work"));
    assertEquals("plain", getOk(base + "/plain"));

    run.waitFor(() -> run.requestSnapshot("/traces/work") != null && run.requestSnapshot("/traces/plain") != null, 90,
        "an event for each request");

    String worked = run.requestSnapshot("/traces/work");
    String one = node(worked, "stepOne");
    String two = node(worked, "stepTwo");
    String slow = node(worked, "slowStep");
    assertTrue(worked, one.contains("\"class\":\"" + SERVLET + "\""));
    // 400 of about 500 ms: the slow method holds most of the request, each 20 ms step a few percent
    assertTrue(slow, cumulativeTime(slow) >= 50 && cumulativeTime(slow) < 100);
    assertTrue(one, cumulativeTime(one) > 1 && cumulativeTime(one) < cumulativeTime(slow));
    assertTrue(two, cumulativeTime(two) > 1 && cumulativeTime(two) < cumulativeTime(slow));

    // the exception event's description, the one with the whole stack
    String exception = object(worked, worked.indexOf("\"stackTrace\":["));
    assertTrue(exception, exception.contains("\"class\":\"java.lang.IllegalStateException\""));
    assertTrue(exception, exception.contains("\"message\":\"step failed\""));
    assertTrue(exception, exception.contains("\"method\":\"failingStep\"") && exception.contains("\"method\":\"doGet\""));

    assertTrue(worked, worked.contains("\"type\":\"async\""));
    assertTrue(worked, worked.contains("\"class\":\"com.example.tracesapp.TracesApp$ChildTask\""));

    String plain = run.requestSnapshot("/traces/plain");
    assertFalse(plain, plain.contains("stepOne") || plain.contains("slowStep"));
    assertFalse(plain, plain.contains("\"type\":\"exception\"") || plain.contains("\"type\":\"async\""));
    assertTrue(plain, plain.contains("\"trace\":{"));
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
