package com.talnolio.xhub.agent;

import static com.talnolio.xhub.agent.AgentRun.get;
import static com.talnolio.xhub.agent.AgentRun.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import example.remote.LinkedApp;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.catalina.startup.Tomcat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Remote events, run as a user runs them: two applications on embedded Tomcat 9, each under the
 * agent and pointed at the same stand-in hub (stubs/hub); a request to the first calls the second
 * over HTTP (HttpURLConnection). The call carries the caller's event id, so the callee's event at
 * the hub names the caller's event as its parent and shares its transaction root.
 */
public class RemoteEventsIT {

  private AgentRun run;
  private Process callee;

  @Before
  public void startHub() throws Exception {
    run = AgentRun.startHub("remote-it");
  }

  @After
  public void stop() throws Exception {
    if (callee != null) {
      callee.destroy();
      callee.waitFor();
    }
    run.stop();
  }

  @Test
  public void calleeEventNamesTheCallersEvent() throws Exception {
    String classPath = AgentRun.classPathOf(LinkedApp.class.getName(), Tomcat.class.getName(), "javax.annotation.Resource");
    Path calleePort = run.work().resolve("callee-port");
    List<String> calleeCommand = run.agentCommand("remote-callee");
    calleeCommand.addAll(Arrays.asList("-cp", classPath, LinkedApp.class.getName(), run.directory("callee").toString(),
        calleePort.toString()));
    callee = new ProcessBuilder(calleeCommand)
        .redirectErrorStream(true).redirectOutput(run.work().resolve("callee.log").toFile()).start();
    run.waitFor(() -> Files.exists(calleePort) || !callee.isAlive(), 90, "the callee to start");
    assertTrue(read(run.work().resolve("callee.log")), callee.isAlive());

    Path callerPort = run.work().resolve("caller-port");
    run.startApplication(run.agentCommand("remote-caller", "-Dremote.url=http://localhost:" + read(calleePort).trim() + "/shop"),
        classPath, LinkedApp.class.getName(), run.directory("caller").toString(), callerPort.toString());
    run.waitFor(() -> Files.exists(callerPort), 90, "the caller to start");

    String[] answer = get("http://localhost:" + read(callerPort).trim() + "/shop/front");
    assertEquals("200", answer[0]);
    assertEquals("front: 3 in stock", answer[1]);

    run.waitFor(() -> run.requestSnapshot("/shop/front") != null && run.requestSnapshot("/shop/stock") != null, 90,
        "an event from each application");
    String front = run.requestSnapshot("/shop/front");
    String stock = run.requestSnapshot("/shop/stock");
    String frontId = rootEventId(front);
    assertTrue(stock, stock.contains("\"parentId\":\"" + frontId + "\""));
    assertTrue(stock, stock.contains("\"transactionRootId\":\"" + frontId + "\""));
  }

  private static String rootEventId(String snapshot) {
    Matcher id = Pattern.compile("\"rootEvent\":\\{\"id\":\"([0-9a-f-]+)\"").matcher(snapshot);
    assertTrue(snapshot, id.find());
    return id.group(1);
  }
}
