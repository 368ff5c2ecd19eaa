package com.talnolio.xhub.agent;

import static com.talnolio.xhub.agent.AgentRun.descriptionHolding;
import static com.talnolio.xhub.agent.AgentRun.eventHolding;
import static com.talnolio.xhub.agent.AgentRun.getOk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import example.messaging.Greeter;
import example.messaging.GreeterImpl;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.regex.Matcher;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A servlet on embedded Tomcat 9, started under the agent and pointed at the stand-in hub
 * (stubs/hub), looks up a remote object bound in a local RMI registry and calls it twice. The hub
 * holds the lookup and both calls, with their arguments and results, as IO of the servlet's
 * request.
 */
public class RmiIT {

  private AgentRun run;

  @Before
  public void startHub() throws Exception {
    run = AgentRun.startHub("rmi-it");
  }

  @After
  public void stop() throws Exception {
    run.stop();
  }

  @Test
  public void lookupAndRemoteCallsAreIoOfTheRequest() throws Exception {
    run.startApplication(run.agentCommand("rmi-it", "-Duser.home=" + run.directory("home")),
        System.getProperty("java.class.path"), App.class.getName(), run.work().resolve("tomcat").toString(), "300000");
    Matcher port = run.waitForOutput("listening on (\\d+)", 120, "Tomcat to start");

    assertEquals("hello ann, hello bob", getOk("http://127.0.0.1:" + port.group(1) + "/greet").trim());

    String request = run.waitForRequest("/greet", 120);
    String lookup = descriptionHolding(request, "\"lookup\":{");
    assertTrue(lookup, lookup.contains("\"type\":\"rmi\"") && lookup.contains("\"name\":\"greeter\"")
        && lookup.contains("\"interfaces\":[\"" + Greeter.class.getName() + "\"]") && lookup.contains("\"endpoint\":\"[127.0.0.1:"));
    // Calls to one method are one query while their durations fall in one bucket (QueryCollector): the
    // two calls stand as one entry counted twice, or as two entries.
    String first = eventHolding(request, "\"returnValue\":\"\\\"hello ann\\\"\"");
    assertTrue(first, first.contains("\"method\":\"greet\"") && first.contains("\"class\":\"" + Greeter.class.getName() + "\"")
        && first.contains("\"parameters\":[\"\\\"ann\\\"\"]"));
    assertTrue(request, first.contains("\"count\":2") || request.contains("\"returnValue\":\"\\\"hello bob\\\"\""));
  }

  /** The application: a registry with the remote object bound, and Tomcat with the servlet. */
  public static final class App {
    public static void main(String[] args) throws Exception {
      int registryPort;
      try (ServerSocket free = new ServerSocket(0)) {
        registryPort = free.getLocalPort();
      }
      Registry registry = LocateRegistry.createRegistry(registryPort);
      GreeterImpl greeter = new GreeterImpl();
      registry.bind("greeter", UnicastRemoteObject.exportObject(greeter, 0));

      TomcatApp.serve(args[0], args[1], new GreetServlet(registryPort), "/greet");
      UnicastRemoteObject.unexportObject(greeter, true);
      UnicastRemoteObject.unexportObject(registry, true);
    }
  }

  /** Looks the greeter up in the registry and calls it twice. */
  public static final class GreetServlet extends HttpServlet {
    private final int registryPort;

    GreetServlet(int registryPort) {
      this.registryPort = registryPort;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      String answer;
      try {
        Greeter greeter = (Greeter) LocateRegistry.getRegistry("127.0.0.1", registryPort).lookup("greeter");
        answer = greeter.greet("ann") + ", " + greeter.greet("bob");
      } catch (Exception e) {
        throw new IOException(e);
      }
      resp.setContentType("text/html");
      try (PrintWriter out = resp.getWriter()) {
        out.println(answer);
      }
    }
  }
}
