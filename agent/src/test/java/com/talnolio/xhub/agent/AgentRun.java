package com.talnolio.xhub.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The harness of the integration tests: a work folder, the stand-in hub (stubs/hub, run from its
 * source in a child JVM) writing to its folder, and an application started in another child JVM
 * under the built agent jar and pointed at that hub. Also reads what the hub received and what the
 * application printed, and waits for either.
 */
final class AgentRun {

  static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();
  static final Path AGENT_JAR = Paths.get(System.getProperty("agent.jar", "target/qrebel-agent.jar"));

  /** A check waited for. */
  interface Condition {
    boolean met() throws Exception;
  }

  private final Path work;
  private final Path hubDirectory;
  private final Path applicationLog;
  private Process hub;
  private Process application;
  private final List<Process> stubs = new ArrayList<>();

  private AgentRun(Path work) {
    this.work = work;
    this.hubDirectory = work.resolve("hub");
    this.applicationLog = work.resolve("app.log");
  }

  /** A fresh work folder named after the test, with the stand-in hub started and ready. */
  static AgentRun startHub(String testName) throws Exception {
    AgentRun run = new AgentRun(Files.createTempDirectory(testName));
    run.hub = run.stub("hub", "HubStub", run.hubDirectory);
    run.waitFor(() -> Files.exists(run.hubDirectory.resolve("hub.url")), 120, "the hub to start");
    return run;
  }

  /**
   * Starts the stand-in stubs/name (its class run from its source in a child JVM, output to
   * name.log) on a free port with the argument (the file or folder it writes to), waits for the file
   * it writes when ready and returns that file's text; {@link #stop()} ends it.
   */
  String startStub(String name, String className, Path argument, Path written) throws Exception {
    stubs.add(stub(name, className, argument));
    waitFor(() -> Files.exists(written) && Files.size(written) > 0, 120, "the " + name + " stand-in to start");
    return read(written).trim();
  }

  private Process stub(String name, String className, Path argument) throws IOException {
    Path source = Paths.get(System.getProperty("basedir", ".")).resolve("../stubs/" + name
        + "/src/main/java/com/talnolio/xhub/stub/" + name + "/" + className + ".java").normalize();
    return new ProcessBuilder(JAVA, source.toString(), "0", argument.toString())
        .redirectErrorStream(true).redirectOutput(work.resolve(name + ".log").toFile()).start();
  }

  Path work() {
    return work;
  }

  Path hubDirectory() {
    return hubDirectory;
  }

  private Path snapshots() {
    return hubDirectory.resolve("received/snapshots");
  }

  /** The folder of that name under the work folder, created if missing. */
  Path directory(String name) throws IOException {
    return Files.createDirectories(work.resolve(name));
  }

  /**
   * The java command with the given agent jar, pointed at the hub (its URL, host name, trust store)
   * under the given application name (none when null: the hub's config then names the application),
   * without auto-update, its temp folder in the work folder; the options given follow (a later -D wins).
   */
  List<String> agentCommand(String applicationName, Path agentJar, String... options) throws IOException {
    Path tls = hubDirectory.resolve("tls");
    List<String> command = new ArrayList<>(Arrays.asList(JAVA,
        "-javaagent:" + agentJar,
        "-Dqrebel.auth_token=stub-token",
        "-Dqrebel.api.url=" + read(hubDirectory.resolve("hub.url")).trim(),
        "-Dqrebel.check_certificates=false",
        "-Dqrebel.auto_update=false",
        "-Dqrebel.app.name=" + applicationName,
        "-Dqrebel.app.version=1.0",
        "-Dqrebel.app.build=1",
        "-Djdk.net.hosts.file=" + hubDirectory.resolve("hosts"),
        "-Djavax.net.ssl.trustStore=" + tls.resolve("truststore.p12"),
        "-Djavax.net.ssl.trustStorePassword=changeit",
        "-Djavax.net.ssl.trustStoreType=PKCS12",
        "-Djava.io.tmpdir=" + directory("tmp")));
    command.remove("-Dqrebel.app.name=null");
    command.addAll(Arrays.asList(options));
    return command;
  }

  /** The java command with the built agent jar, as {@link #agentCommand(String, Path, String...)}. */
  List<String> agentCommand(String applicationName, String... options) throws IOException {
    return agentCommand(applicationName, AGENT_JAR, options);
  }

  /** Starts the command with the class path, main class and arguments; its output goes to app.log. */
  Process startApplication(List<String> command, String classPath, String mainClass, String... arguments) throws IOException {
    List<String> full = new ArrayList<>(command);
    full.add("-cp");
    full.add(classPath);
    full.add(mainClass);
    full.addAll(Arrays.asList(arguments));
    application = new ProcessBuilder(full).redirectErrorStream(true).redirectOutput(applicationLog.toFile()).start();
    return application;
  }

  /** Ends the application, the hub and the stand-ins started. */
  void stop() throws InterruptedException {
    List<Process> all = new ArrayList<>(Arrays.asList(application, hub));
    all.addAll(stubs);
    for (Process p : all) {
      if (p != null) {
        p.destroy();
        p.waitFor();
      }
    }
  }

  /** What the application printed so far. */
  String applicationOutput() throws IOException {
    return read(applicationLog);
  }

  /**
   * Waits until the condition holds, failing at the timeout or when the process watched (the
   * application once started, else the hub) ends first; the failure shows that process's output.
   */
  void waitFor(Condition condition, int seconds, String what) throws Exception {
    Process watched = application != null ? application : hub;
    Path log = application != null ? applicationLog : work.resolve("hub.log");
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!condition.met()) {
      if (!watched.isAlive() && !condition.met()) {
        throw new AssertionError("Process ended before " + what + "; its output:\n" + read(log));
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("Timed out waiting for " + what + "; uploads to the hub:\n"
            + read(hubDirectory.resolve("received/uploads.log")) + "\noutput:\n" + read(log));
      }
      Thread.sleep(200);
    }
  }

  /** Waits until the application's output holds the pattern; its match. */
  Matcher waitForOutput(String regex, int seconds, String what) throws Exception {
    Pattern pattern = Pattern.compile(regex);
    waitFor(() -> pattern.matcher(applicationOutput()).find(), seconds, what);
    Matcher matcher = pattern.matcher(applicationOutput());
    assertTrue(matcher.find());
    return matcher;
  }

  /** Every snapshot the hub received, one after another. */
  String allSnapshots() throws IOException {
    StringBuilder all = new StringBuilder();
    for (Path p : files(snapshots(), "")) {
      all.append(read(p)).append('\n');
    }
    return all.toString();
  }

  /** The stored snapshots whose root events describe requests for the URL. */
  List<String> requestSnapshots(String url) throws IOException {
    return rootSnapshotsHolding("\"url\":\"" + url + "\"");
  }

  /** The stored snapshot whose root event describes a request for the URL, or null. */
  String requestSnapshot(String url) throws IOException {
    List<String> found = requestSnapshots(url);
    return found.isEmpty() ? null : found.get(0);
  }

  /** Waits up to the seconds for the stored snapshot of a request for the URL; that snapshot. */
  String waitForRequest(String url, int seconds) throws Exception {
    waitFor(() -> requestSnapshot(url) != null, seconds, "the event of " + url);
    return requestSnapshot(url);
  }

  /** Waits for the count of snapshots whose root events have the class as their entry point, which must be no more; those. */
  List<String> waitForRootEvents(String className, int count) throws Exception {
    waitFor(() -> rootEventsOf(className).size() >= count, 120, "an event per run of " + className);
    List<String> found = rootEventsOf(className);
    assertEquals(found.toString(), count, found.size());
    return found;
  }

  /** The stored snapshots whose root events have the class as their entry point (listener, consumer, job or task). */
  List<String> rootEventsOf(String className) throws IOException {
    return rootSnapshotsHolding("\"endpointClass\":\"" + className + "\"");
  }

  private List<String> rootSnapshotsHolding(String part) throws IOException {
    List<String> found = new ArrayList<>();
    for (Path file : files(snapshots(), "")) {
      String snapshot = read(file);
      if (snapshot.contains("\"rootEvent\"") && snapshot.contains(part)) {
        found.add(snapshot);
      }
    }
    return found;
  }

  /** The files under the folder (and its sub-folders) whose names end with the suffix, in order. */
  static List<Path> files(Path directory, String suffix) throws IOException {
    if (!Files.isDirectory(directory)) {
      return new ArrayList<>();
    }
    try (Stream<Path> s = Files.walk(directory)) {
      return s.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(suffix)).sorted()
          .collect(Collectors.toList());
    }
  }

  /** The file's text, empty if it does not exist. */
  static String read(Path file) throws IOException {
    return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
  }

  static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; in != null && (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  /** The status and the body (or error body) of a GET of the URL. */
  static String[] get(String url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setReadTimeout(120000);
    int status = connection.getResponseCode();
    try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
      return new String[] {String.valueOf(status), new String(readAll(in), StandardCharsets.UTF_8)};
    }
  }

  /** The body of a GET of the URL, which must answer 200. */
  static String getOk(String url) throws IOException {
    String[] answer = get(url);
    assertEquals(url + ": " + answer[1], "200", answer[0]);
    return answer[1];
  }

  /** The class path of the places the classes were loaded from (those of the JDK or absent left out). */
  static String classPathOf(String... classNames) throws Exception {
    Set<String> classPath = new LinkedHashSet<>();
    for (String name : classNames) {
      try {
        classPath.add(Paths.get(Class.forName(name).getProtectionDomain().getCodeSource().getLocation().toURI()).toString());
      } catch (ClassNotFoundException | NullPointerException e) {
        // on the JDK itself, or not needed
      }
    }
    return String.join(File.pathSeparator, classPath);
  }

  /** The description object of the event that holds the marker (a "key":"value" pair). */
  static String descriptionHolding(String events, String marker) {
    int at = events.indexOf(marker);
    assertTrue("no event with " + marker + " in:\n" + events, at >= 0);
    int start = events.lastIndexOf("\"description\":{", at);
    return objectAt(events, events.indexOf('{', start));
  }

  /** The whole event object (id, description, duration, exceptionId...) whose description holds the marker. */
  static String eventHolding(String events, String marker) {
    String description = descriptionHolding(events, marker);
    int at = events.indexOf(description);
    int start = events.lastIndexOf("{\"id\":", at);
    return objectAt(events, start);
  }

  /** The duration of the event whose description holds the marker. */
  static long durationHolding(String events, String marker) {
    String event = eventHolding(events, marker);
    Matcher duration = Pattern.compile("\"duration\":(\\d+)").matcher(event.substring(event.indexOf(descriptionHolding(events, marker))));
    assertTrue(event, duration.find());
    return Long.parseLong(duration.group(1));
  }

  /** The JSON object starting at the brace at start (braces inside strings are skipped). */
  static String objectAt(String json, int start) {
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
}
