package com.talnolio.xhub.agent;

import static com.talnolio.xhub.agent.AgentRun.getOk;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import example.mappings.CxfApp;
import example.mappings.JerseyApp;
import example.mappings.RestEasyApp;
import example.mappings.ServletApp;
import example.mappings.SpringMvcApp;
import example.mappings.StrutsApp;
import example.mappings.VaadinApp;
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
 * Applications on embedded Tomcat 9 (Jersey, Spring MVC, RESTEasy 2 and 3, Struts, plain servlets),
 * each run under the agent and pointed at the stand-in hub (stubs/hub): the events of requests to
 * two routes with path parameters carry the route templates (from the framework's
 * xhub-plugin-*.jar), not the URLs; for the RPC frameworks (CXF, Vaadin) they name the Java method
 * invoked. The applications (example.mappings) lie outside the agent's packages, which are never
 * traced.
 */
public class MappingsIT {

  /**
   * Where each framework's jars lie in the local repository (and those of the other servers the
   * tests use); an application on Tomcat gets only its own framework's.
   */
  private static final String[] FRAMEWORKS = {"/org/glassfish/jersey/", "/org/jboss/resteasy/", "/org/springframework/", "/org/apache/struts/",
      "/org/apache/cxf/", "/com/vaadin/", "/com/caucho/", "/org/eclipse/jetty/", "/org/glassfish/grizzly/", "/com/sparkjava/"};

  private AgentRun run;

  @Before
  public void startHub() throws Exception {
    run = AgentRun.startHub("mappings-it");
  }

  @After
  public void stop() throws Exception {
    run.stop();
  }

  /** The users' resource and method paths are given without slashes ("users", "{id}"). */
  @Test
  public void jerseyEventsCarryRouteTemplates() throws Exception {
    Matcher port = startApplication(JerseyApp.class, appClassPath("/org/glassfish/jersey/"));

    assertTrue(getOk("http://localhost:" + port.group(1) + "/api/users/42").contains("user 42"));
    assertTrue(getOk("http://localhost:" + port.group(1) + "/api/orders/7/items/3").contains("item 3 of order 7"));
    assertTrue(getOk("http://localhost:" + port.group(1) + "/api/comets/halley").contains("a comet"));

    // "/comets/" and "/{comet}" join with one slash
    assertEventsCarry("/users/{id}", "/orders/{orderId}/items/{itemId}", "/comets/{comet}");
    String events = run.allSnapshots();
    assertTrue(events, events.contains("\"methods\":[\"GET\"]"));
    // the servlet mapping of the Jersey servlet is off by default
    assertFalse(events, events.contains("\"path\":\"/api/*\""));
  }

  /** Under /mvc the 3.1+ request mappings, under /legacy the 3.0 annotation adapter. */
  @Test
  public void springMvcEventsCarryRouteTemplates() throws Exception {
    Matcher port = startApplication(SpringMvcApp.class, appClassPath("/org/springframework/"));

    String base = "http://localhost:" + port.group(1);
    assertTrue(getOk(base + "/mvc/users/42").contains("user 42"));
    assertTrue(getOk(base + "/mvc/orders/7/items/3").contains("item 3 of order 7"));
    assertTrue(getOk(base + "/legacy/accounts/5").contains("account 5"));
    assertTrue(getOk(base + "/legacy/accounts/5/cards/9").contains("card 9 of account 5"));

    assertEventsCarry("/users/{id}", "/orders/{orderId}/items/{itemId}", "/accounts/{accountId}", "/accounts/{accountId}/cards/{cardId}");
    assertTrue(run.allSnapshots().contains("\"methods\":[\"GET\"]"));
  }

  @Test
  public void restEasyEventsCarryRouteTemplates() throws Exception {
    Matcher port = startApplication(RestEasyApp.class, appClassPath("/org/jboss/resteasy/"));

    assertTrue(getOk("http://localhost:" + port.group(1) + "/api/users/42").contains("user 42"));
    assertTrue(getOk("http://localhost:" + port.group(1) + "/api/orders/7/items/3").contains("item 3 of order 7"));

    assertEventsCarry("/users/{id}", "/orders/{orderId}/items/{itemId}");
    assertTrue(run.allSnapshots().contains("\"methods\":[\"GET\"]"));
  }

  /**
   * RESTEasy 2.x (its jars, with the JAX-RS 1.1 API, copied by the build to
   * target/resteasy2-libraries), which registers its paths on root segments.
   */
  @Test
  public void restEasy2EventsCarryRouteTemplates() throws Exception {
    List<String> classPath = new ArrayList<>();
    for (Path jar : AgentRun.files(Paths.get(System.getProperty("basedir", ".")).resolve("target/resteasy2-libraries"), ".jar")) {
      classPath.add(jar.toString());
    }
    for (String entry : appClassPath(null).split(File.pathSeparator)) {
      // the JAX-RS 2 API jars
      if (!entry.contains(File.separator + "ws" + File.separator + "rs" + File.separator)) {
        classPath.add(entry);
      }
    }
    Matcher port = startApplication(RestEasyApp.class, String.join(File.pathSeparator, classPath));

    assertTrue(getOk("http://localhost:" + port.group(1) + "/api/users/42").contains("user 42"));
    assertTrue(getOk("http://localhost:" + port.group(1) + "/api/orders/7/items/3").contains("item 3 of order 7"));

    assertEventsCarry("/users/{id}", "/orders/{orderId}/items/{itemId}");
    assertTrue(run.allSnapshots().contains("\"methods\":[\"GET\"]"));
  }

  @Test
  public void strutsEventsCarryActionTemplates() throws Exception {
    Matcher port = startApplication(StrutsApp.class, appClassPath("/org/apache/struts/"));

    assertTrue(getOk("http://localhost:" + port.group(1) + "/users/42").contains("user 42"));
    assertTrue(getOk("http://localhost:" + port.group(1) + "/orders/7/items/3").contains("item 3 of order 7"));

    assertEventsCarry("/users/{id}", "/orders/{orderId}/items/{itemId}");
  }

  /** CXF, an RPC framework here: the event names the service method invoked. */
  @Test
  public void cxfEventsCarryServiceMethods() throws Exception {
    Matcher port = startApplication(CxfApp.class, appClassPath("/org/apache/cxf/"));

    assertTrue(getOk("http://localhost:" + port.group(1) + "/api/users/42").contains("user 42"));
    assertTrue(getOk("http://localhost:" + port.group(1) + "/api/orders/7/items/3").contains("item 3 of order 7"));

    run.waitFor(() -> run.allSnapshots().contains("\"interfaceMethod\":\"user\"") && run.allSnapshots().contains("\"interfaceMethod\":\"item\""), 120,
        "events with both service methods");
    String events = run.allSnapshots();
    assertTrue(events, events.contains("\"targetClass\":\"" + CxfApp.Users.class.getName() + "\""));
    assertTrue(events, events.contains("\"targetClass\":\"" + CxfApp.Orders.class.getName() + "\""));
    assertTrue(events, events.contains("\"framework\":\"cxf\""));
  }

  /**
   * Vaadin, an RPC framework: a client as Vaadin's own starts the UI, then clicks each button by a
   * server RPC call; the events name the listener method invoked (the RPC method is found first,
   * the latest found names the event).
   */
  @Test
  public void vaadinEventsCarryInvokedMethods() throws Exception {
    Matcher port = startApplication(VaadinApp.class, appClassPath("/com/vaadin/"));

    String base = "http://localhost:" + port.group(1) + "/";
    String[] cookie = new String[1];
    String init = post(base + "?v-browserDetails=1&theme=valo&v-appId=app&v-sh=800&v-sw=1200&v-cw=1200&v-ch=800&v-curdate=0&v-tzo=0"
        + "&v-dstd=0&v-rtzo=0&v-dston=false&v-vw=1200&v-vh=800&v-wn=w&v-loc=" + java.net.URLEncoder.encode(base, "UTF-8"),
        "", "application/x-www-form-urlencoded", cookie).replace("\\\"", "\"");
    Matcher key = java.util.regex.Pattern.compile("\"Vaadin-Security-Key\":\"([^\"]+)\"").matcher(init);
    assertTrue(init, key.find());
    int syncId = 0;
    for (String button : new String[] {"save", "delete"}) {
      Matcher connector = java.util.regex.Pattern.compile("\"(\\d+)\":\\{[^{}]*\"id\":\"" + button + "\"").matcher(init);
      assertTrue(init, connector.find());
      String click = "{\"csrfToken\":\"" + key.group(1) + "\",\"rpc\":[[\"" + connector.group(1) + "\",\"com.vaadin.shared.ui.button.ButtonServerRpc\",\"click\","
          + "[{\"altKey\":false,\"button\":\"LEFT\",\"clientX\":0,\"clientY\":0,\"ctrlKey\":false,\"metaKey\":false,\"relativeX\":0,"
          + "\"relativeY\":0,\"shiftKey\":false,\"type\":1}]]],\"syncId\":" + syncId + ",\"clientId\":" + syncId + "}";
      String answer = post(base + "UIDL/?v-uiId=0", click, "application/json; charset=UTF-8", cookie);
      // the listener set the label to "saved" / "deleted"
      assertTrue(answer, answer.contains("\"text\":\"" + button + "d\""));
      syncId++;
    }

    String save = "\"targetClass\":\"" + VaadinApp.Save.class.getName() + "\"";
    String delete = "\"targetClass\":\"" + VaadinApp.Delete.class.getName() + "\"";
    run.waitFor(() -> run.allSnapshots().contains(save) && run.allSnapshots().contains(delete), 120, "events with both listener methods");
    String events = run.allSnapshots();
    assertTrue(events, events.contains("\"interfaceMethod\":\"buttonClick\""));
    assertTrue(events, events.contains("\"framework\":\"vaadin\""));
  }

  /** Plain servlet mappings are reported only with xrebel.request-mappings.servlet on. */
  @Test
  public void servletEventsCarryServletMappings() throws Exception {
    Matcher port = startApplication(ServletApp.class, appClassPath(null), "-Dxrebel.request-mappings.servlet=true");

    assertTrue(getOk("http://localhost:" + port.group(1) + "/users/42").contains("user 42"));
    assertTrue(getOk("http://localhost:" + port.group(1) + "/orders/7/items/3").contains("item 3 of order 7"));

    assertEventsCarry("/users/*", "/orders/*");
    assertTrue(run.allSnapshots().contains("\"methods\":[\"GET\"]"));
  }

  /** Starts the application under the agent with the options, on the class path; the port it serves on. */
  private Matcher startApplication(Class<?> application, String classPath, String... options) throws Exception {
    List<String> command = run.agentCommand("mappings-it", "-Duser.home=" + run.directory("home"));
    command.addAll(java.util.Arrays.asList(options));
    run.startApplication(command, classPath, application.getName(), run.work().resolve("tomcat").toString());
    return run.waitForOutput("PORT (\\d+)", 120, "the application to start");
  }

  /** The body of a POST of the body to the URL, which must answer 200; keeps the session cookie. */
  private static String post(String url, String body, String type, String[] cookie) throws Exception {
    java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", type);
    if (cookie[0] != null) {
      connection.setRequestProperty("Cookie", cookie[0]);
    }
    try (java.io.OutputStream out = connection.getOutputStream()) {
      out.write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
    org.junit.Assert.assertEquals(url, 200, connection.getResponseCode());
    if (connection.getHeaderField("Set-Cookie") != null) {
      cookie[0] = connection.getHeaderField("Set-Cookie").split(";")[0];
    }
    try (java.io.InputStream in = connection.getInputStream()) {
      return new String(AgentRun.readAll(in), java.nio.charset.StandardCharsets.UTF_8);
    }
  }

  /** Waits for events with each of the route templates, and for none with a raw URL's path. */
  private void assertEventsCarry(String... paths) throws Exception {
    run.waitFor(() -> {
      String events = run.allSnapshots();
      for (String path : paths) {
        if (!events.contains("\"path\":\"" + path + "\"")) {
          return false;
        }
      }
      return true;
    }, 120, "events with the route templates " + java.util.Arrays.toString(paths));
    String events = run.allSnapshots();
    assertFalse(events, events.contains("\"path\":\"/users/42\""));
  }

  /**
   * The test class path without this project's own classes and jars (the agent core and the
   * plug-ins are test dependencies; the application must get them only through the agent) and
   * without the jars of the frameworks other than the given one (a null one: of all). A
   * manifest-only jar (the test runner's) is followed to the entries it names.
   */
  private static String appClassPath(String framework) throws Exception {
    Path root = Paths.get(System.getProperty("basedir", ".")).toAbsolutePath().resolve("..").normalize();
    List<String> keep = new ArrayList<>();
    keep.add(Paths.get(JerseyApp.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString());
    for (Path entry : expand(System.getProperty("java.class.path"))) {
      Path p = entry.toAbsolutePath().normalize();
      if (!p.startsWith(root) && !p.toString().contains(File.separator + "talnolio" + File.separator) && !ofOtherFramework(p, framework)) {
        keep.add(p.toString());
      }
    }
    return String.join(File.pathSeparator, keep);
  }

  private static boolean ofOtherFramework(Path entry, String framework) {
    for (String other : FRAMEWORKS) {
      if (!other.equals(framework) && entry.toString().replace(File.separatorChar, '/').contains(other)) {
        return true;
      }
    }
    return false;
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
