package com.talnolio.xhub.agent;

import static com.talnolio.xhub.agent.AgentRun.get;
import static com.talnolio.xhub.agent.AgentRun.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import example.containers.Apps;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A servlet application on embedded Tomcat 9, started under the agent and pointed at the stand-in
 * hub (stubs/hub, run from its source in a child JVM): each request it serves reaches the hub as an
 * event with its URL, method, status and duration, and the application's answers are unchanged.
 * Requests for static files become no event; parallel requests each become their own event.
 */
public class TomcatRequestsIT {

  private AgentRun run;

  @Before
  public void startHub() throws Exception {
    run = AgentRun.startHub("tomcat-it");
  }

  @After
  public void stop() throws Exception {
    run.stop();
  }

  @Test
  public void eachRequestBecomesAnEventAtTheHub() throws Exception {
    String base = startApp(run, "tomcat-it");

    // The timing spans both requests, so it is an upper bound for each event's duration. For
    // example, if both took 40 ms, each root duration must be at most 40000 µs.
    long before = System.currentTimeMillis();
    String[] ok = get(base + "/hello?name=a");
    String[] failed = get(base + "/fail");
    long took = System.currentTimeMillis() - before;

    assertEquals("200", ok[0]);
    assertEquals("hello a", ok[1]);
    assertEquals("500", failed[0]);
    assertEquals("failed", failed[1]);

    // Polls for up to 90 s, because events reach the hub some time after the answers.
    run.waitFor(() -> run.requestSnapshot("/shop/hello") != null && run.requestSnapshot("/shop/fail") != null, 90,
        "an event for each request");

    String hello = run.requestSnapshot("/shop/hello");
    assertTrue(hello, hello.contains("\"method\":\"GET\"") && hello.contains("\"responseCode\":200"));
    assertDuration(hello, took);

    String fail = run.requestSnapshot("/shop/fail");
    assertTrue(fail, fail.contains("\"method\":\"GET\"") && fail.contains("\"responseCode\":500"));
    assertDuration(fail, took);

    // a path parameter is a parameter of the event, its value whole after the first equals sign
    assertEquals("hello m", get(base + "/hello;v=a=b?name=m")[1]);
    // The earlier /hello request gave the first snapshot, so the request with a path parameter is
    // the second one.
    run.waitFor(() -> run.requestSnapshots("/shop/hello").size() == 2, 90, "an event for the request with a path parameter");
    // The event is picked by its query parameter name=m; "none" makes the next assertion fail and
    // show that value.
    String withPathParameter = run.requestSnapshots("/shop/hello").stream()
        .filter(snapshot -> snapshot.contains("{\"name\":\"name\",\"value\":\"m\"}")).findFirst().orElse("none");
    assertTrue(withPathParameter, withPathParameter.contains("{\"name\":\"v\",\"value\":\"a=b\"}"));
  }

  @Test
  public void staticResourcesAreDroppedAndParallelRequestsStaySeparate() throws Exception {
    String base = startApp(run, "tomcat-it");

    assertEquals("body { }", get(base + "/site.css")[1]);
    List<Thread> threads = new ArrayList<>();
    // Four threads add to this list at once, which is why it is copy-on-write. An IOException is
    // stored as text, so the set comparison fails and shows it.
    List<String> answers = new CopyOnWriteArrayList<>();
    for (int i = 0; i < 4; i++) {
      String name = "p" + i;
      threads.add(new Thread(() -> {
        try {
          answers.add(get(base + "/hello?name=" + name)[1]);
        } catch (IOException e) {
          answers.add(e.toString());
        }
      }));
    }
    threads.forEach(Thread::start);
    for (Thread t : threads) {
      t.join();
    }
    // Compared as sets because the threads finish in any order.
    assertEquals(new HashSet<>(Arrays.asList("hello p0", "hello p1", "hello p2", "hello p3")), new HashSet<>(answers));

    run.waitFor(() -> run.requestSnapshots("/shop/hello").size() == 4, 90, "an event for each parallel request");
    Set<String> ids = new HashSet<>();
    for (String snapshot : run.requestSnapshots("/shop/hello")) {
      // The root event id is read from each snapshot; four distinct ids show that the parallel
      // requests were not merged into one event.
      Matcher id = Pattern.compile("\"rootEvent\":\\{\"id\":\"([0-9a-f-]+)\"").matcher(snapshot);
      assertTrue(snapshot, id.find());
      ids.add(id.group(1));
    }
    assertEquals(4, ids.size());
    // The style sheet was requested before the parallel requests, yet no snapshot for it may
    // exist.
    assertTrue(run.requestSnapshots("/shop/site.css").isEmpty());
  }

  @Test
  public void uploadRefusedByTheHubIsRetriedThenDropped() throws Exception {
    Path state = run.hubDirectory().resolve("hub.properties");
    // The replacement only takes effect if the file holds exactly the line "upload.status="
    // followed by a newline. It is written before the application starts, so the setting is in
    // place before any upload.
    Files.write(state, read(state).replace("upload.status=\n", "upload.status=503\n").getBytes(StandardCharsets.UTF_8));
    String base = startApp(run, "tomcat-it");
    assertEquals("200", get(base + "/hello?name=r")[0]);

    Path uploads = run.hubDirectory().resolve("received/uploads.log");
    // the delivery's retry rule: the first try and 4 retries, 1.5 s apart
    run.waitFor(() -> Files.exists(uploads) && read(uploads).split("\n").length >= 5, 90, "five upload attempts");
    // With attempts 1.5 s apart, a sixth attempt would show up within these 5 s.
    Thread.sleep(5000);
    String[] attempts = read(uploads).split("\n");
    assertEquals(read(uploads), 5, attempts.length);
    for (String attempt : attempts) {
      // Every attempt must be refused with 503 and share the first attempt's second field.
      assertTrue(attempt, attempt.startsWith("503 ") && attempt.split(" ")[1].equals(attempts[0].split(" ")[1]));
    }
  }

  /** Starts the application in the run under the app name and waits for Tomcat; the base URL of its context. */
  static String startApp(AgentRun run, String applicationName) throws Exception {
    Path portFile = run.work().resolve("port");
    // The nano time provider is passed on to the agent. App receives the Tomcat base folder and
    // the port file as args[0] and args[1].
    run.startApplication(run.agentCommand(applicationName, "-Dxrebel.traces.time_provider=nano"),
        AgentRun.classPathOf(App.class.getName(), Tomcat.class.getName(), "javax.annotation.Resource"),
        App.class.getName(), run.work().resolve("tomcat").toString(), portFile.toString());
    // App writes the port file only after Tomcat has started, so its existence means the server
    // accepts requests.
    run.waitFor(() -> Files.exists(portFile), 90, "Tomcat to start");
    return "http://localhost:" + read(portFile).trim() + "/shop";
  }

  /** The root event's duration (µs) is above zero and within the time the requests took. */
  private static void assertDuration(String snapshot, long tookMillis) {
    // The lazy match takes the first duration that follows the opening of rootEvent.
    Matcher m = Pattern.compile("\"rootEvent\":\\{.*?\"duration\":(\\d+)").matcher(snapshot);
    assertTrue(snapshot, m.find());
    long micros = Long.parseLong(m.group(1));
    // The took value is in milliseconds, so it is multiplied by 1000 to compare with the
    // microseconds of the event.
    assertTrue(snapshot, micros > 0 && micros <= tookMillis * 1000L);
  }

  /**
   * The application: a context /shop with a servlet that greets, one that fails with 500 and one
   * that serves style sheets.
   */
  public static final class App {
    public static void main(String[] args) throws Exception {
      Tomcat tomcat = new Tomcat();
      tomcat.setBaseDir(args[0]);
      tomcat.setPort(0);
      // The context path /shop is the prefix of the URLs that the tests look up with
      // requestSnapshot.
      Context context = tomcat.addContext("/shop", null);
      Tomcat.addServlet(context, "hello", new HttpServlet() {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
          resp.setContentType("text/html");
          resp.getWriter().write("hello " + req.getParameter("name"));
        }
      });
      context.addServletMappingDecoded("/hello", "hello");
      Tomcat.addServlet(context, "fail", new HttpServlet() {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
          resp.setStatus(500);
          resp.setContentType("text/html");
          resp.getWriter().write("failed");
        }
      });
      context.addServletMappingDecoded("/fail", "fail");
      Tomcat.addServlet(context, "css", new HttpServlet() {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
          resp.setContentType("text/css");
          resp.getWriter().write("body { }");
        }
      });
      // This extension mapping sends every .css path to the style sheet servlet; the test expects
      // such requests to give no event.
      context.addServletMappingDecoded("*.css", "css");
      // This creates the connector before start. Port 0 lets the system choose a free port, which
      // is read back with getLocalPort.
      tomcat.getConnector();
      tomcat.start();
      Apps.writePort(args, tomcat.getConnector().getLocalPort());
      // Blocks main, so the application keeps serving until its process is stopped.
      tomcat.getServer().await();
    }
  }
}
