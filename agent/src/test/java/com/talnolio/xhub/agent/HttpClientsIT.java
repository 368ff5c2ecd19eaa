/*
 * Runs an application under the agent in a child JVM, makes one servlet request per HTTP client,
 * and checks the JSON events the hub receives for it. Each test gets a fresh hub in startHub.
 * callsOfARequestReachTheHub then launches App, reads its three ports from the output, and calls
 * /calls/<client>. It waits until the closed-port call shows up in the hub's snapshots and
 * inspects each call's description. App wires a JDK HttpServer backend, a port with no listener,
 * and Tomcat running CallsServlet. The servlet picks a Client by path and makes four calls in a
 * fixed order.
 */
package com.talnolio.xhub.agent;

import static com.talnolio.xhub.agent.AgentRun.descriptionHolding;
import static com.talnolio.xhub.agent.AgentRun.durationHolding;
import static com.talnolio.xhub.agent.AgentRun.getOk;
import static com.talnolio.xhub.agent.AgentRun.readAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A servlet on embedded Tomcat 9, started under the agent and pointed at the stand-in hub
 * (stubs/hub), calls a second local HTTP server per request with one of the clients
 * (HttpURLConnection, Apache HttpClient 4, HttpAsyncClient 4, Commons HttpClient 3): a GET, a POST
 * with a body, a GET answering 404, and a GET to a closed port. The events the hub receives hold
 * each call with its method, URL, status, headers, bodies and duration, and the call to the closed
 * port its error.
 */
public class HttpClientsIT {

  /**
   * Per-test harness: set in startHub, stopped in stop, and read by every helper that waits for
   * output or events.
   */
  private AgentRun run;

  @Before
  public void startHub() throws Exception {
    // A new hub for each test, so events of one client never mix with another's.
    run = AgentRun.startHub("http-clients-it");
  }

  @After
  public void stop() throws Exception {
    run.stop();
  }

  @Test
  public void httpUrlConnectionCallsOfARequestReachTheHub() throws Exception {
    callsOfARequestReachTheHub("urlconnection");
  }

  @Test
  public void httpUrlConnectionCallsReadThroughGetInputStreamAloneReachTheHub() throws Exception {
    // This client reads only through getInputStream, so its 404 body stays unread; the shared
    // checks let that one assertion pass for it.
    callsOfARequestReachTheHub("urlconnection-stream");
  }

  @Test
  public void apacheHttpClient4CallsOfARequestReachTheHub() throws Exception {
    callsOfARequestReachTheHub("httpclient4");
  }

  @Test
  public void httpAsyncClient4CallsOfARequestReachTheHub() throws Exception {
    callsOfARequestReachTheHub("asyncclient4");
    // each call completes in an async child of its own, which starts with the call and lasts as long
    String events = run.allSnapshots();
    // Captures the timestamp of each event whose description type is async; the match begins at
    // the object's opening brace, so objectAt can cut out the whole child event.
    Matcher child = Pattern.compile("\\{\"id\":\"[^\"]+\",\"timestamp\":(\\d+),\"description\":\\{\"type\":\"async\"").matcher(events);
    int children = 0;
    for (; child.find(); children++) {
      String event = AgentRun.objectAt(events, child.start());
      // The http description inside the child must carry the child's own timestamp, and its
      // duration may not exceed the child's.
      Matcher call = Pattern.compile("\"timestamp\":(\\d+),\"description\":\\{\"type\":\"http\"").matcher(event);
      assertTrue(event, call.find() && child.group(1).equals(call.group(1))
          && durationHolding(event, "\"type\":\"http\"") <= durationHolding(event, "\"type\":\"async\""));
    }
    // Four calls (hello, items, missing, nothing) make four async children.
    assertEquals(events, 4, children);
  }

  @Test
  public void commonsHttpClient3CallsOfARequestReachTheHub() throws Exception {
    callsOfARequestReachTheHub("httpclient3");
  }

  private void callsOfARequestReachTheHub(String client) throws Exception {
    // a fresh home (agent log, settings) for this run
    run.startApplication(run.agentCommand("http-clients-it", "-Duser.home=" + run.directory("home")),
        System.getProperty("java.class.path"), App.class.getName(), run.work().resolve("tomcat").toString(), "300000");
    // The Tomcat port line must be followed directly by App's "backend …, closed …" line; groups
    // 1, 2 and 3 are the Tomcat, backend and closed ports.
    Matcher ports = run.waitForOutput("listening on (\\d+)\\s+backend (\\d+), closed (\\d+)", 120, "Tomcat to start");
    String backend = "http://127.0.0.1:" + ports.group(2);
    String closed = "http://127.0.0.1:" + ports.group(3);

    // The servlet joins the first three statuses and adds "refused" when the last call threw an
    // IOException.
    assertEquals("200 201 404 refused", getOk("http://127.0.0.1:" + ports.group(1) + "/calls/" + client).trim());

    // The closed-port call is made last, so its URL appearing is taken as the sign that the
    // request's calls have arrived.
    run.waitFor(() -> run.allSnapshots().contains(closed + "/nothing"), 120, "an event with the HTTP calls");
    String events = run.allSnapshots();

    String get = description(events, backend + "/hello?name=ann");
    assertTrue(get, get.contains("\"method\":\"GET\"") && get.contains("\"responseCode\":200"));
    assertTrue(get, get.contains("\"responseBody\":\"hello ann\""));
    assertTrue(get, get.contains("\"value\":\"text/plain; charset=UTF-8\""));
    assertTrue(events, durationHolding(events, "\"url\":\"" + backend + "/hello?name=ann\"") > 0);

    String post = description(events, backend + "/items");
    assertTrue(post, post.contains("\"method\":\"POST\"") && post.contains("\"responseCode\":201"));
    // The body is JSON-escaped inside the event, hence the backslashed quotes.
    assertTrue(post, post.contains("\"requestBody\":\"{\\\"item\\\":1}\""));
    // {"item":1} is 10 UTF-8 bytes, so the backend answers "created 10".
    assertTrue(post, post.contains("\"responseBody\":\"created 10\""));
    // Lower-cased so the check holds whatever case a client uses when spelling the charset.
    assertTrue(post, post.toLowerCase().contains("\"value\":\"application/json; charset=utf-8\""));

    String missing = description(events, backend + "/missing");
    assertTrue(missing, missing.contains("\"method\":\"GET\"") && missing.contains("\"responseCode\":404"));
    // First and last index match only when the 404 URL appears once, so that call is recorded a
    // single time.
    assertEquals(events, events.indexOf(backend + "/missing\""), events.lastIndexOf(backend + "/missing\""));
    // the getInputStream-only client leaves the error body unread
    assertTrue(missing, client.equals("urlconnection-stream") || missing.contains("\"responseBody\":\"no /missing\""));

    String refused = description(events, closed + "/nothing");
    assertTrue(refused, refused.contains("\"responseMessage\":\"Connection error\""));
  }

  /**
   * The application: the backend HTTP server it calls, a port nobody listens on, and Tomcat with the
   * servlet, for the given milliseconds.
   */
  public static final class App {
    public static void main(String[] args) throws Exception {
      // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
      HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      backend.createContext("/", exchange -> {
        String path = exchange.getRequestURI().getPath();
        // The body is read for every path, so the POST's byte count is known.
        byte[] request = readAll(exchange.getRequestBody());
        int status;
        String answer;
        if (path.equals("/hello")) {
          status = 200;
          // Strips the "name=" prefix: "name=ann" gives "ann".
          answer = "hello " + exchange.getRequestURI().getQuery().substring("name=".length());
        } else if (path.equals("/items") && exchange.getRequestMethod().equals("POST")) {
          status = 201;
          answer = "created " + request.length;
        } else {
          status = 404;
          answer = "no " + path;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        // Every answer is declared text/plain in UTF-8, which the GET check expects as a response
        // header.
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        // A fixed length equal to the byte count, so clients can read the body to its end.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(bytes);
        }
      });
      backend.start();

      int closedPort;
      // Binds and then closes a socket, leaving a port with no listener for the call that must
      // fail.
      try (ServerSocket socket = new ServerSocket(0)) {
        closedPort = socket.getLocalPort();
      }

      // args[0] is Tomcat's base directory; the servlet gets both base URLs without a trailing
      // slash.
      Tomcat tomcat = TomcatApp.start(args[0],
          new CallsServlet("http://127.0.0.1:" + backend.getAddress().getPort(), "http://127.0.0.1:" + closedPort), "/calls/*");
      // Printed after Tomcat has started, matching the second half of the pattern the test waits
      // for.
      System.out.println("backend " + backend.getAddress().getPort() + ", closed " + closedPort);
      // args[1] keeps the application alive for that many milliseconds (the test passes 300000).
      Thread.sleep(Long.parseLong(args[1]));
      tomcat.stop();
      backend.stop(0);
    }
  }

  /** Makes the four calls of one request with the client the path names and answers with what each gave. */
  public static final class CallsServlet extends HttpServlet {
    private final String backend;
    private final String closed;

    CallsServlet(String backend, String closed) {
      this.backend = backend;
      this.closed = closed;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      // Path info "/httpclient4" gives "httpclient4"; an unknown name throws
      // IllegalArgumentException.
      Client client = client(req.getPathInfo().substring(1));
      StringBuilder result = new StringBuilder();
      try {
        // The order of the calls fixes the answer the test compares: "200 201 404 refused".
        result.append(client.call("GET", backend + "/hello?name=ann", null)).append(' ');
        result.append(client.call("POST", backend + "/items", "{\"item\":1}")).append(' ');
        result.append(client.call("GET", backend + "/missing", null)).append(' ');
        // Only an IOException counts as refused; an answer from the closed port gives "answered",
        // and the test's equality check fails.
        try {
          client.call("GET", closed + "/nothing", null);
          result.append("answered");
        } catch (IOException e) {
          result.append("refused");
        }
      } finally {
        // The client is closed even when one of the first three calls throws and the exception
        // leaves doGet.
        client.close();
      }
      resp.setContentType("text/html");
      try (PrintWriter out = resp.getWriter()) {
        out.println(result);
      }
    }

    private static Client client(String name) {
      switch (name) {
        case "urlconnection":
          // A method reference fills Client's single abstract method; close keeps its empty
          // default.
          return CallsServlet::urlConnectionCall;
        case "urlconnection-stream":
          return CallsServlet::urlConnectionStreamCall;
        case "httpclient4":
          return new HttpClient4();
        case "asyncclient4":
          return new AsyncClient4();
        case "httpclient3":
          return new HttpClient3();
        default:
          throw new IllegalArgumentException(name);
      }
    }

    /** The status of the call; the body (or error body) is read and closed. */
    private static int urlConnectionCall(String method, String url, String body) throws IOException {
      HttpURLConnection connection = open(method, url, body);
      int status = connection.getResponseCode();
      // For statuses of 400 and up, getInputStream would throw, so the error stream is read
      // instead; it can be null when there is no body.
      InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      if (in != null) {
        try (InputStream stream = in) {
          readAll(stream);
        }
      }
      return status;
    }

    /**
     * The status of the call; the body is read through getInputStream alone, which throws on the 404,
     * whose error stream is left untouched.
     */
    private static int urlConnectionStreamCall(String method, String url, String body) throws IOException {
      HttpURLConnection connection = open(method, url, body);
      // On a 404, HttpURLConnection's getInputStream throws FileNotFoundException.
      try (InputStream in = connection.getInputStream()) {
        readAll(in);
      } catch (FileNotFoundException e) {
        // the 404, as an application that only wants a body takes it
      }
      // The status is already known after the failed read, so this returns 404 without another
      // request.
      return connection.getResponseCode();
    }

    /** A connection for the call, its body (if any) sent. */
    private static HttpURLConnection open(String method, String url, String body) throws IOException {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setRequestMethod(method);
      if (body != null) {
        // setDoOutput must be set before getOutputStream; only calls with a body get it.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body.getBytes(StandardCharsets.UTF_8));
        }
      }
      return connection;
    }
  }

  /** The description object of the HTTP event whose URL is url. */
  private static String description(String events, String url) {
    // The closing quote after the URL keeps it from matching a longer URL that starts with the
    // same text.
    return descriptionHolding(events, "\"url\":\"" + url + "\"");
  }

  /** One way of making the calls: the status of a call, whose body is read. */
  interface Client {
    /**
     * Returns the response status; a failed connection surfaces as an IOException.
     */
    int call(String method, String url, String body) throws IOException;

    default void close() throws IOException {
    }
  }

  /** Apache HttpClient 4.5. */
  static final class HttpClient4 implements Client {
    /**
     * One client per servlet request, closed by doGet's finally.
     */
    private final CloseableHttpClient client = HttpClients.createDefault();

    @Override
    public int call(String method, String url, String body) throws IOException {
      try (CloseableHttpResponse response = client.execute(request(url, body))) {
        // Reads the whole entity before returning the status, so the response body is consumed.
        EntityUtils.toString(response.getEntity());
        return response.getStatusLine().getStatusCode();
      }
    }

    /** A POST of the JSON body, or a GET if none. */
    static HttpUriRequest request(String url, String body) {
      // The presence of a body alone chooses between GET and POST; the callers pass a body only
      // with POST.
      if (body == null) {
        return new HttpGet(url);
      }
      HttpPost post = new HttpPost(url);
      post.setEntity(new StringEntity(body, ContentType.create("application/json", StandardCharsets.UTF_8)));
      return post;
    }

    @Override
    public void close() throws IOException {
      client.close();
    }
  }

  /** Apache HttpAsyncClient 4.1, started for the request; each call is waited for. */
  static final class AsyncClient4 implements Client {
    private final CloseableHttpAsyncClient client = HttpAsyncClients.createDefault();

    AsyncClient4() {
      // The async client must be started before execute accepts requests.
      client.start();
    }

    @Override
    public int call(String method, String url, String body) throws IOException {
      // No callback: the returned Future is waited on, making each call synchronous.
      Future<HttpResponse> future = client.execute(HttpClient4.request(url, body), null);
      try {
        HttpResponse response = future.get();
        EntityUtils.toString(response.getEntity());
        return response.getStatusLine().getStatusCode();
      } catch (ExecutionException e) {
        // Unwraps the cause, so a refused connection reaches doGet as the IOException it counts as
        // refused.
        throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
      } catch (InterruptedException e) {
        throw new IOException(e);
      }
    }

    @Override
    public void close() throws IOException {
      client.close();
    }
  }

  /** Commons HttpClient 3.1. */
  static final class HttpClient3 implements Client {
    /**
     * No close override, so doGet's close is the empty default.
     */
    private final HttpClient client = new HttpClient();

    @Override
    public int call(String method, String url, String body) throws IOException {
      HttpMethodBase request;
      if (body != null) {
        PostMethod post = new PostMethod(url);
        post.setRequestEntity(new StringRequestEntity(body, "application/json", "UTF-8"));
        request = post;
      } else {
        request = new GetMethod(url);
      }
      try {
        int status = client.executeMethod(request);
        // Reads the body so the response is consumed before the connection is released.
        request.getResponseBodyAsString();
        return status;
      } finally {
        // Released in finally, so a call that fails still returns its connection.
        request.releaseConnection();
      }
    }
  }
}
