package com.talnolio.xhub.agent;

import static com.talnolio.xhub.agent.AgentRun.files;
import static com.talnolio.xhub.agent.AgentRun.get;
import static com.talnolio.xhub.agent.AgentRun.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import example.containers.Apps;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A small application on each of Jetty 9.4, Spark 2.9, Grizzly 2.4 and Resin 4, started under the
 * agent and pointed at the stand-in hub (stubs/hub, run from its source in a child JVM): two
 * requests to two URLs reach the hub as two events with their URL and status, each once. Run from
 * a folder laid out as the server's distribution, Jetty and Tomcat are named with their version in
 * the metrics the hub receives.
 */
public class ContainerRequestsIT {

  /** The servlet API alone (Tomcat's jar holds it too, and would make the run look like Tomcat). */
  private static final String SERVLET_API =
      Paths.get(System.getProperty("trigger.libraries"), "servlet", "javax.servlet-api-3.1.0.jar").toString();

  private AgentRun run;

  @Before
  public void startHub() throws Exception {
    run = AgentRun.startHub("containers-it");
  }

  @After
  public void stop() throws Exception {
    run.stop();
  }

  @Test
  public void jettyRequestsBecomeEventsAndTheServerIsNamed() throws Exception {
    // the layout of a Jetty distribution: start.jar at its top, the server's jars in lib/
    Path home = run.directory("jetty-home");
    Files.copy(Paths.get(System.getProperty("trigger.libraries"), "jetty", "start.jar"), home.resolve("start.jar"));
    String classPath = copyInto(Files.createDirectories(home.resolve("lib")), AgentRun.classPathOf(
        "org.eclipse.jetty.server.Server", "org.eclipse.jetty.servlet.ServletContextHandler", "org.eclipse.jetty.http.HttpField",
        "org.eclipse.jetty.io.EndPoint", "org.eclipse.jetty.util.Jetty", "org.eclipse.jetty.security.SecurityHandler")
        + File.pathSeparator + SERVLET_API);
    String base = startApp("jetty-it", classPath + File.pathSeparator + AgentRun.classPathOf(Apps.JettyApp.class.getName()),
        Apps.JettyApp.class.getName()) + "/shop";

    assertTwoEvents(base, "/shop");
    assertServer("JETTY", "9.4.54.v20240208");
  }

  @Test
  public void sparkRequestsBecomeEventsOnce() throws Exception {
    String base = startApp("spark-it", AgentRun.classPathOf(Apps.SparkApp.class.getName(), "spark.Spark",
        "org.eclipse.jetty.server.Server", "org.eclipse.jetty.http.HttpField", "org.eclipse.jetty.io.EndPoint",
        "org.eclipse.jetty.util.Jetty", "org.eclipse.jetty.webapp.WebAppContext", "org.eclipse.jetty.xml.XmlConfiguration",
        "org.eclipse.jetty.servlet.ServletContextHandler", "org.eclipse.jetty.security.SecurityHandler",
        "org.eclipse.jetty.websocket.server.WebSocketHandler", "org.eclipse.jetty.websocket.servlet.WebSocketServlet",
        "org.eclipse.jetty.websocket.api.WebSocketListener", "org.eclipse.jetty.websocket.common.WebSocketSession",
        "org.eclipse.jetty.websocket.client.WebSocketClient", "org.eclipse.jetty.client.HttpClient",
        "org.slf4j.LoggerFactory") + File.pathSeparator + SERVLET_API, Apps.SparkApp.class.getName());

    assertTwoEvents(base, "");
  }

  @Test
  public void grizzlyRequestsBecomeEvents() throws Exception {
    String base = startApp("grizzly-it", AgentRun.classPathOf(Apps.GrizzlyApp.class.getName(),
        "org.glassfish.grizzly.http.server.HttpServer", "org.glassfish.grizzly.http.HttpHeader",
        "org.glassfish.grizzly.Grizzly"), Apps.GrizzlyApp.class.getName());

    assertTwoEvents(base, "");
  }

  @Test
  public void resinRequestsBecomeEvents() throws Exception {
    String base = startApp("resin-it", AgentRun.classPathOf(Apps.ResinApp.class.getName(), "com.caucho.resin.ResinEmbed",
        "javax.enterprise.context.spi.CreationalContext", "com.caucho.hessian.io.HessianInput", "com.caucho.quercus.QuercusEngine"),
        Apps.ResinApp.class.getName(), run.directory("resin-root").toString()) + "/shop";

    assertTwoEvents(base, "/shop");
  }

  @Test
  public void tomcatRunFromItsLayoutIsNamedWithItsVersion() throws Exception {
    // the layout of a Tomcat installation: its server classes in lib/catalina.jar
    Path lib = Files.createDirectories(run.directory("tomcat-home").resolve("lib"));
    Path catalina = Paths.get(AgentRun.classPathOf("org.apache.catalina.startup.Tomcat"));
    Files.copy(catalina, lib.resolve("catalina.jar"));
    startApp("tomcat-it", lib.resolve("catalina.jar") + File.pathSeparator
        + AgentRun.classPathOf(TomcatRequestsIT.App.class.getName(), "javax.annotation.Resource"),
        TomcatRequestsIT.App.class.getName(), run.directory("tomcat").toString());

    assertServer("TOMCAT", "9.0.98");
  }

  /** Starts the application and waits for its port file; the base URL. */
  private String startApp(String name, String classPath, String mainClass, String... arguments) throws Exception {
    Path portFile = run.work().resolve("port");
    List<String> args = new ArrayList<>();
    args.addAll(Arrays.asList(arguments));
    args.add(portFile.toString());
    run.startApplication(run.agentCommand(name), classPath, mainClass, args.toArray(new String[0]));
    run.waitFor(() -> Files.exists(portFile), 120, "the server to start");
    return "http://localhost:" + read(portFile).trim();
  }

  /** A request to /hello and one to /fail give one event each, with their URL and status. */
  private void assertTwoEvents(String base, String contextPath) throws Exception {
    String[] ok = get(base + "/hello?name=a");
    String[] failed = get(base + "/fail");
    assertEquals("200", ok[0]);
    assertEquals("hello a", ok[1]);
    assertEquals("500", failed[0]);
    assertEquals("failed", failed[1]);

    String hello = contextPath + "/hello";
    String fail = contextPath + "/fail";
    run.waitFor(() -> run.requestSnapshot(hello) != null && run.requestSnapshot(fail) != null, 90,
        "an event for each request");
    Thread.sleep(3000);
    assertEquals(1, run.requestSnapshots(hello).size());
    assertEquals(1, run.requestSnapshots(fail).size());
    String helloEvent = run.requestSnapshot(hello);
    assertTrue(helloEvent, helloEvent.contains("\"method\":\"GET\"") && helloEvent.contains("\"responseCode\":200"));
    String failEvent = run.requestSnapshot(fail);
    assertTrue(failEvent, failEvent.contains("\"method\":\"GET\"") && failEvent.contains("\"responseCode\":500"));
  }

  /** The agent metrics the hub received name the server type and version. */
  private void assertServer(String type, String version) throws Exception {
    Path metrics = run.hubDirectory().resolve("received/metrics");
    run.waitFor(() -> !files(metrics, "-agent.json").isEmpty(), 90, "the agent metrics");
    String agentMetrics = read(files(metrics, "-agent.json").get(0));
    assertTrue(agentMetrics, agentMetrics.contains("\"appServerName\":\"" + type + "\"")
        && agentMetrics.contains("\"appServerVersion\":\"" + version + "\""));
  }

  /** Copies the class path's jars into the folder; the class path of the copies. */
  private static String copyInto(Path folder, String classPath) throws IOException {
    List<String> copies = new ArrayList<>();
    for (String entry : classPath.split(File.pathSeparator)) {
      Path source = Paths.get(entry);
      copies.add(Files.copy(source, folder.resolve(source.getFileName())).toString());
    }
    return String.join(File.pathSeparator, copies);
  }
}
