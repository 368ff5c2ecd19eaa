package com.talnolio.xhub.agent;

import static com.talnolio.xhub.agent.AgentRun.descriptionHolding;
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
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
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

    run.waitFor(() -> run.requestSnapshot("/greet") != null, 120, "the event of the request");
    String request = run.requestSnapshot("/greet");
    String lookup = descriptionHolding(request, "\"lookup\":{");
    assertTrue(lookup, lookup.contains("\"type\":\"rmi\"") && lookup.contains("\"name\":\"greeter\"")
        && lookup.contains("\"interfaces\":[\"" + Greeter.class.getName() + "\"]") && lookup.contains("\"endpoint\":\"[127.0.0.1:"));
    for (String name : new String[] {"ann", "bob"}) {
      String call = descriptionHolding(request, "\"returnValue\":\"\\\"hello " + name + "\\\"\"");
      assertTrue(call, call.contains("\"method\":\"greet\"") && call.contains("\"class\":\"" + Greeter.class.getName() + "\"")
          && call.contains("\"parameters\":[\"\\\"" + name + "\\\"\"]"));
    }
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

      Tomcat tomcat = new Tomcat();
      tomcat.setBaseDir(args[0]);
      tomcat.setPort(0);
      tomcat.getConnector();
      Context context = tomcat.addContext("", null);
      Tomcat.addServlet(context, "greet", new GreetServlet(registryPort));
      context.addServletMappingDecoded("/greet", "greet");
      tomcat.start();
      System.out.println("listening on " + tomcat.getConnector().getLocalPort());
      Thread.sleep(Long.parseLong(args[1]));
      tomcat.stop();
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
