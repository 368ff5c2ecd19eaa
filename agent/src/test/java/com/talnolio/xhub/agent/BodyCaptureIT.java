package com.talnolio.xhub.agent;

import static com.talnolio.xhub.agent.AgentRun.read;
import static com.talnolio.xhub.agent.AgentRun.readAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import example.body.EchoApp;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.catalina.startup.Tomcat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Request body capture through the servlet body plug-in, run as a user runs it: a servlet on
 * embedded Tomcat 9 under the agent (stand-in hub from stubs/hub) reads a POST body from its input
 * stream (or reader) and echoes it. With body interception on (the default) the event at the hub
 * holds the body up to the length limit (of a body that is not text, only its length), the response
 * status and the response headers; an empty body gives an event without one; with interception
 * off the event holds no body (nor the response status, seen through the same interceptors).
 */
public class BodyCaptureIT {

  private static final String BODY = "order=42&note=fresh bread";
  private static final String LONG_BODY = "order=43&note=" + String.join("", Collections.nCopies(10, "more bread "));
  private static final String ACCENTS = "x" + String.join("", Collections.nCopies(60, "\u00e9"));

  private AgentRun run;

  @Before
  public void startHub() throws Exception {
    run = AgentRun.startHub("body-it");
  }

  @After
  public void stop() throws Exception {
    run.stop();
  }

  @Test
  public void postedBodyIsInTheEventWithInterceptionOn() throws Exception {
    String base = startApp("-Dqrebel.request.body_max_length=40");

    assertEquals("echo:" + BODY, post(base + "/echo/full", BODY));
    assertEquals("echo:", post(base + "/echo/empty", ""));
    assertEquals("echo:" + LONG_BODY, post(base + "/echo/long", LONG_BODY));
    assertEquals("echo:" + BODY, post(base + "/echo/reader", BODY));
    post(base + "/echo/accents", ACCENTS);
    assertEquals("echo:first line\nsecond line", post(base + "/echo/lines", "first line\r\nsecond line"));
    // not text: the event says how long it was, whether the application read a stream or a reader
    assertEquals("echo:" + BODY, post(base + "/echo/binary", BODY, "application/octet-stream"));
    assertEquals("echo:" + BODY, post(base + "/echo/reader", BODY, "application/octet-stream"));

    run.waitFor(() -> run.requestSnapshot("/shop/echo/full") != null && run.requestSnapshot("/shop/echo/empty") != null
        && run.requestSnapshot("/shop/echo/long") != null && run.requestSnapshots("/shop/echo/reader").size() == 2
        && run.requestSnapshot("/shop/echo/binary") != null && run.requestSnapshot("/shop/echo/accents") != null
        && run.requestSnapshot("/shop/echo/lines") != null, 90,
        "an event for each request");

    String full = AgentRun.descriptionHolding(run.requestSnapshot("/shop/echo/full"), "\"url\":\"/shop/echo/full\"");
    assertTrue(full, full.contains("\"method\":\"POST\""));
    assertTrue(full, full.contains("\"requestBody\":\"" + BODY + "\""));
    assertTrue(full, full.contains("\"responseCode\":200"));
    assertTrue(full, full.contains("{\"name\":\"X-Echo-Length\",\"value\":\"" + BODY.length() + "\"}"));

    String empty = AgentRun.descriptionHolding(run.requestSnapshot("/shop/echo/empty"), "\"url\":\"/shop/echo/empty\"");
    assertTrue(empty, empty.contains("\"method\":\"POST\"") && empty.contains("\"responseCode\":200"));
    assertFalse(empty, empty.contains("\"requestBody\""));

    // the application reads the whole body, the event keeps the first 40 characters, whole ones
    String longer = AgentRun.descriptionHolding(run.requestSnapshot("/shop/echo/long"), "\"url\":\"/shop/echo/long\"");
    assertTrue(longer, longer.contains("\"requestBody\":\"" + LONG_BODY.substring(0, 40) + "\""));
    String accents = AgentRun.descriptionHolding(run.requestSnapshot("/shop/echo/accents"), "\"url\":\"/shop/echo/accents\"");
    assertTrue(accents, accents.contains("\"requestBody\":\"" + ACCENTS.substring(0, 40) + "\""));
    // read by lines: the event keeps the line ends the application read
    String lines = AgentRun.descriptionHolding(run.requestSnapshot("/shop/echo/lines"), "\"url\":\"/shop/echo/lines\"");
    assertTrue(lines, lines.contains("\"requestBody\":\"first line\\r\\nsecond line\""));

    String binary = AgentRun.descriptionHolding(run.requestSnapshot("/shop/echo/binary"), "\"url\":\"/shop/echo/binary\"");
    assertTrue(binary, binary.contains("\"requestBody\":\"[binary content, " + BODY.length() + " bytes]\""));
    List<String> bodies = new ArrayList<>();
    for (String snapshot : run.requestSnapshots("/shop/echo/reader")) {
      String read = AgentRun.descriptionHolding(snapshot, "\"url\":\"/shop/echo/reader\"");
      Matcher body = Pattern.compile("\"requestBody\":\"([^\"]*)\"").matcher(read);
      assertTrue(read, body.find());
      bodies.add(body.group(1));
    }
    Collections.sort(bodies);
    assertEquals(Arrays.asList("[binary content, " + BODY.length() + " bytes]", BODY), bodies);
  }

  @Test
  public void noBodyInTheEventWithInterceptionOff() throws Exception {
    String base = startApp("-Dqrebel.request.body_interception=false");

    assertEquals("echo:" + BODY, post(base + "/echo/off", BODY));

    String off = AgentRun.descriptionHolding(run.waitForRequest("/shop/echo/off", 90), "\"url\":\"/shop/echo/off\"");
    // the response is seen through the same interceptors: without them, no status either
    assertTrue(off, off.contains("\"method\":\"POST\"") && off.contains("\"requestHeaders\":[{"));
    assertFalse(off, off.contains("\"requestBody\"") || off.contains("\"responseCode\""));
  }

  /** Starts the application with the options and waits for Tomcat; the base URL of its context. */
  private String startApp(String... options) throws Exception {
    Path portFile = run.work().resolve("port");
    List<String> command = run.agentCommand("body-it", "-Duser.home=" + run.directory("home"));
    command.addAll(Arrays.asList(options));
    run.startApplication(command,
        AgentRun.classPathOf(EchoApp.class.getName(), Tomcat.class.getName(), "javax.annotation.Resource"),
        EchoApp.class.getName(), run.work().resolve("tomcat").toString(), portFile.toString());
    run.waitFor(() -> Files.exists(portFile), 90, "Tomcat to start");
    return "http://localhost:" + read(portFile).trim() + "/shop";
  }

  /** POSTs the text as text/plain; the answer, which must be 200. */
  private static String post(String url, String body) throws IOException {
    return post(url, body, "text/plain; charset=UTF-8");
  }

  /** POSTs the text as the content type; the answer, which must be 200. */
  private static String post(String url, String body, String contentType) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setReadTimeout(120000);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type", contentType);
    connection.setDoOutput(true);
    try (OutputStream out = connection.getOutputStream()) {
      out.write(body.getBytes(StandardCharsets.UTF_8));
    }
    assertEquals(url, 200, connection.getResponseCode());
    try (InputStream in = connection.getInputStream()) {
      return new String(readAll(in), StandardCharsets.UTF_8);
    }
  }
}
