package com.talnolio.xhub.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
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

  private static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();

  private Path work;
  private Path hubDir;
  private Process hub;
  private Process app;

  @Before
  public void startHub() throws Exception {
    work = Files.createTempDirectory("http-clients-it");
    hubDir = work.resolve("hub");
    Path source = Paths.get(System.getProperty("basedir", "."))
        .resolve("../stubs/hub/src/main/java/com/talnolio/xhub/stub/hub/HubStub.java").normalize();
    hub = new ProcessBuilder(JAVA, source.toString(), "0", hubDir.toString())
        .redirectErrorStream(true).redirectOutput(work.resolve("hub.log").toFile()).start();
    waitFor(() -> Files.exists(hubDir.resolve("hub.url")), 120, "the hub to start: " + read(work.resolve("hub.log")));
  }

  @After
  public void stop() throws Exception {
    for (Process p : new Process[] {app, hub}) {
      if (p != null) {
        p.destroy();
        p.waitFor();
      }
    }
  }

  @Test
  public void httpUrlConnectionCallsOfARequestReachTheHub() throws Exception {
    Path log = work.resolve("app.log");
    app = startApp(log);
    waitFor(() -> read(log).contains("listening on "), 120, "Tomcat to start; app output:\n" + read(log));
    Matcher ports = Pattern.compile("listening on (\\d+), backend (\\d+), closed (\\d+)").matcher(read(log));
    assertTrue(read(log), ports.find());
    String backend = "http://127.0.0.1:" + ports.group(2);
    String closed = "http://127.0.0.1:" + ports.group(3);

    HttpURLConnection request = (HttpURLConnection) new URL("http://127.0.0.1:" + ports.group(1) + "/calls").openConnection();
    assertEquals(200, request.getResponseCode());
    String body;
    try (InputStream in = request.getInputStream()) {
      body = new String(readAll(in), StandardCharsets.UTF_8);
    }
    assertEquals("200 201 404 refused", body.trim());

    Path snapshots = hubDir.resolve("received/snapshots");
    waitFor(() -> allSnapshots(snapshots).contains(closed + "/nothing"), 120,
        "an event with the HTTP calls; app output:\n" + read(log));
    String events = allSnapshots(snapshots);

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

  private Process startApp(Path log) throws IOException {
    Path tls = hubDir.resolve("tls");
    Path tmp = Files.createDirectories(work.resolve("tmp"));
    List<String> cmd = new ArrayList<>(Arrays.asList(JAVA,
        "-javaagent:" + System.getProperty("agent.jar"),
        "-Dqrebel.auth_token=stub-token",
        "-Dqrebel.api.url=" + read(hubDir.resolve("hub.url")).trim(),
        "-Dqrebel.check_certificates=false",
        "-Dqrebel.auto_update=false",
        "-Dqrebel.app.name=http-clients-it",
        "-Dqrebel.app.version=1.0",
        "-Dqrebel.app.build=1",
        "-Djdk.net.hosts.file=" + hubDir.resolve("hosts"),
        "-Djavax.net.ssl.trustStore=" + tls.resolve("truststore.p12"),
        "-Djavax.net.ssl.trustStorePassword=changeit",
        "-Djavax.net.ssl.trustStoreType=PKCS12",
        "-Djava.io.tmpdir=" + tmp,
        // a fresh home (agent log, settings) for this run
        "-Duser.home=" + Files.createDirectories(work.resolve("home")),
        "-cp", System.getProperty("java.class.path"),
        App.class.getName(), work.resolve("tomcat").toString(), "300000"));
    return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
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
    String marker = "\"url\":\"" + url + "\"";
    int at = events.indexOf(marker);
    assertTrue("no event for " + url + " in:\n" + events, at >= 0);
    int start = events.lastIndexOf("\"description\":{", at);
    return object(events, events.indexOf('{', start));
  }

  /** The JSON object starting at the brace at start (braces inside strings are skipped). */
  private static String object(String json, int start) {
    int depth = 0;
    boolean inString = false;
    for (int i = start; i < json.length(); i++) {
      char ch = json.charAt(i);
      if (inString) {
        if (ch == '\\') {
          i++;
        } else if (ch == '"') {
          inString = false;
        }
      } else if (ch == '"') {
        inString = true;
      } else if (ch == '{') {
        depth++;
      } else if (ch == '}' && --depth == 0) {
        return json.substring(start, i + 1);
      }
    }
    return json.substring(start);
  }

  private static String allSnapshots(Path dir) throws IOException {
    if (!Files.isDirectory(dir)) {
      return "";
    }
    try (Stream<Path> s = Files.walk(dir)) {
      StringBuilder all = new StringBuilder();
      for (Path p : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
        all.append(read(p)).append('\n');
      }
      return all.toString();
    }
  }

  interface Condition {
    boolean met() throws Exception;
  }

  private static void waitFor(Condition condition, int seconds, String what) throws Exception {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!condition.met()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("Timed out waiting for " + what);
      }
      Thread.sleep(200);
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0; ) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  private static String read(Path file) throws IOException {
    return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
  }
}
