package com.talnolio.xhub.agent;

import static com.talnolio.xhub.agent.AgentRun.getOk;
import static org.junit.Assert.assertTrue;

import example.mappings.JerseyApp;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A Jersey application on embedded Tomcat 9, run under the agent and pointed at the stand-in hub
 * (stubs/hub): the events of two requests to two routes with path parameters carry the route
 * templates (from xhub-plugin-jersey.jar), not the URLs. The application (example.mappings) lies
 * outside the agent's packages, which are never traced.
 */
public class MappingsIT {

  private AgentRun run;

  @Before
  public void startHub() throws Exception {
    run = AgentRun.startHub("mappings-it");
  }

  @After
  public void stop() throws Exception {
    run.stop();
  }

  @Test
  public void jerseyEventsCarryRouteTemplates() throws Exception {
    run.startApplication(run.agentCommand("mappings-it", "-Duser.home=" + run.directory("home")), appClassPath(),
        JerseyApp.class.getName(), run.work().resolve("tomcat").toString());
    Matcher port = run.waitForOutput("PORT (\\d+)", 120, "the application to start");

    assertTrue(getOk("http://localhost:" + port.group(1) + "/api/users/42").contains("user 42"));
    assertTrue(getOk("http://localhost:" + port.group(1) + "/api/orders/7/items/3").contains("item 3 of order 7"));

    run.waitFor(() -> run.allSnapshots().contains("/users/{id}") && run.allSnapshots().contains("/orders/{orderId}/items/{itemId}"), 120,
        "events with both route templates");
    String events = run.allSnapshots();
    assertTrue(events, events.contains("\"path\":\"/users/{id}\""));
    assertTrue(events, events.contains("\"path\":\"/orders/{orderId}/items/{itemId}\""));
    assertTrue(events, events.contains("\"methods\":[\"GET\"]"));
  }

  /**
   * The test class path without this project's own classes and jars (the agent core and the
   * plug-ins are test dependencies; the application must get them only through the agent). A
   * manifest-only jar (the test runner's) is followed to the entries it names.
   */
  private static String appClassPath() throws Exception {
    Path root = Paths.get(System.getProperty("basedir", ".")).toAbsolutePath().resolve("..").normalize();
    List<String> keep = new ArrayList<>();
    keep.add(Paths.get(JerseyApp.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString());
    for (Path entry : expand(System.getProperty("java.class.path"))) {
      Path p = entry.toAbsolutePath().normalize();
      if (!p.startsWith(root) && !p.toString().contains(File.separator + "talnolio" + File.separator)) {
        keep.add(p.toString());
      }
    }
    return String.join(File.pathSeparator, keep);
  }

  private static List<Path> expand(String classPath) throws Exception {
    List<Path> entries = new ArrayList<>();
    for (String entry : classPath.split(File.pathSeparator)) {
      Path p = Paths.get(entry);
      String manifestPath = null;
      if (entry.endsWith(".jar") && Files.isRegularFile(p)) {
        try (java.util.jar.JarFile jar = new java.util.jar.JarFile(p.toFile())) {
          java.util.jar.Manifest manifest = jar.getManifest();
          manifestPath = manifest == null ? null : manifest.getMainAttributes().getValue("Class-Path");
        }
      }
      if (manifestPath == null) {
        entries.add(p);
      } else {
        for (String ref : manifestPath.trim().split("\\s+")) {
          entries.add(Paths.get(p.toAbsolutePath().getParent().toUri().resolve(ref)));
        }
      }
    }
    return entries;
  }
}
