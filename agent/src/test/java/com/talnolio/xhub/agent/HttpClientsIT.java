package com.talnolio.xhub.agent;

import static com.talnolio.xhub.agent.AgentRun.descriptionHolding;
import static com.talnolio.xhub.agent.AgentRun.getOk;
import static com.talnolio.xhub.agent.AgentRun.readAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
 * (stubs/hub), calls a second local HTTP server with HttpURLConnection per request: a GET, a POST
 * with a body, a GET answering 404, and a GET to a closed port. The event the hub receives holds
 * each call with its method, URL and status, and the call to the closed port its error.
 */
public class HttpClientsIT {

  private AgentRun run;

  @Before
  public void startHub() throws Exception {
    run = AgentRun.startHub("http-clients-it");
  }

  @After
  public void stop() throws Exception {
    run.stop();
  }

  @Test
  public void httpUrlConnectionCallsOfARequestReachTheHub() throws Exception {
    // a fresh home (agent log, settings) for this run
    run.startApplication(run.agentCommand("http-clients-it", "-Duser.home=" + run.directory("home")),
        System.getProperty("java.class.path"), App.class.getName(), run.work().resolve("tomcat").toString(), "300000");
    Matcher ports = run.waitForOutput("listening on (\\d+), backend (\\d+), closed (\\d+)", 120, "Tomcat to start");
    String backend = "http://127.0.0.1:" + ports.group(2);
    String closed = "http://127.0.0.1:" + ports.group(3);

    assertEquals("200 201 404 refused", getOk("http://127.0.0.1:" + ports.group(1) + "/calls").trim());

    run.waitFor(() -> run.allSnapshots().contains(closed + "/nothing"), 120, "an event with the HTTP calls");
    String events = run.allSnapshots();

    String get = description(events, backend + "/hello?name=ann");
    assertTrue(get, get.contains("\"method\":\"GET\"") && get.contains("\"responseCode\":200"));
    assertTrue(get, get.contains("\"responseBody\":\"hello ann\""));

    String post = description(events, backend + "/items");
    assertTrue(post, post.contains("\"method\":\"POST\"") && post.contains("\"responseCode\":201"));
    assertTrue(post, post.contains("\"requestBody\":\"{\\\"item\\\":1}\""));

    String missing = description(events, backend + "/missing");
    assertTrue(missing, missing.contains("\"method\":\"GET\"") && missing.contains("\"responseCode\":404"));

    String refused = description(events, closed + "/nothing");
    assertTrue(refused, refused.contains("\"responseMessage\":\"Connection error\""));
  }

  /**
   * The application: the backend HTTP server it calls, a port nobody listens on, and Tomcat with the
   * servlet, for the given milliseconds.
   */
  public static final class App {
    public static void main(String[] args) throws Exception {
      HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      backend.createContext("/", exchange -> {
        String path = exchange.getRequestURI().getPath();
        byte[] request = readAll(exchange.getRequestBody());
        int status;
        String answer;
        if (path.equals("/hello")) {
          status = 200;
          answer = "hello " + exchange.getRequestURI().getQuery().substring("name=".length());
        } else if (path.equals("/items") && exchange.getRequestMethod().equals("POST")) {
          status = 201;
          answer = "created " + request.length;
        } else {
          status = 404;
          answer = "no " + path;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(bytes);
        }
      });
      backend.start();

      int closedPort;
      try (ServerSocket socket = new ServerSocket(0)) {
        closedPort = socket.getLocalPort();
      }

      Tomcat tomcat = new Tomcat();
      tomcat.setBaseDir(args[0]);
      tomcat.setPort(0);
      tomcat.getConnector();
      Context context = tomcat.addContext("", null);
      Tomcat.addServlet(context, "calls",
          new CallsServlet("http://127.0.0.1:" + backend.getAddress().getPort(), "http://127.0.0.1:" + closedPort));
      context.addServletMappingDecoded("/calls", "calls");
      tomcat.start();
      System.out.println("listening on " + tomcat.getConnector().getLocalPort() + ", backend " + backend.getAddress().getPort()
          + ", closed " + closedPort);
      Thread.sleep(Long.parseLong(args[1]));
      tomcat.stop();
      backend.stop(0);
    }
  }

  /** Makes the four calls of one request and answers with what each gave. */
  public static final class CallsServlet extends HttpServlet {
    private final String backend;
    private final String closed;

    CallsServlet(String backend, String closed) {
      this.backend = backend;
      this.closed = closed;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      StringBuilder result = new StringBuilder();
      result.append(call("GET", backend + "/hello?name=ann", null)).append(' ');
      result.append(call("POST", backend + "/items", "{\"item\":1}")).append(' ');
      result.append(call("GET", backend + "/missing", null)).append(' ');
      try {
        call("GET", closed + "/nothing", null);
        result.append("answered");
      } catch (IOException e) {
        result.append("refused");
      }
      resp.setContentType("text/plain");
      try (PrintWriter out = resp.getWriter()) {
        out.println(result);
      }
    }

    /** The status of the call; the body (or error body) is read and closed. */
    private static int call(String method, String url, String body) throws IOException {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setRequestMethod(method);
      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body.getBytes(StandardCharsets.UTF_8));
        }
      }
      int status = connection.getResponseCode();
      InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      if (in != null) {
        try (InputStream stream = in) {
          readAll(stream);
        }
      }
      return status;
    }
  }

  /** The description object of the HTTP event whose URL is url. */
  private static String description(String events, String url) {
    return descriptionHolding(events, "\"url\":\"" + url + "\"");
  }
}
