/*
 * Stand-in for the agent's server, "the hub": its agent API (POST <api.url>/config, /metrics,
 * /metrics/app, /metrics/version, /metrics/run-end), the upload storage it names in the config
 * answer (multipart POST of gzip'd snapshots) and the agent update download. The real server can't
 * be had here; this one speaks the same wire contract over https on loopback.
 *
 * Start: java stubs/hub/src/main/java/com/talnolio/xhub/stub/hub/HubStub.java <port> <folder>
 *   (or java -cp stubs/hub/target/classes com.talnolio.xhub.stub.hub.HubStub <port> <folder>).
 * Port 0 picks a free port. The folder holds everything:
 *   hub.properties        project state (token, project id and name, sampling, grant lifetime, and
 *                         config.status / upload.status: an HTTP status to refuse with), read on
 *                         every request, written with defaults on the first start;
 *   tls/hub.p12           the hub's key for host `host` (default local.hub.example), made with keytool;
 *   tls/truststore.p12    a trust store holding that certificate (password changeit), for the agent;
 *   hosts                 a file for -Djdk.net.hosts.file;
 *   hub.url               the agent's -Dqrebel.api.url, written once the server is listening;
 *   agent/update.jar      when present, the agent jar offered as update (ETag = its md5);
 *   received/             what arrived: config/*.json, metrics/*-<kind>.json, snapshots/<key>
 *                         (unpacked), uploads.log (one line per upload attempt with its answer).
 */
package com.talnolio.xhub.stub.hub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HubStub {

  static final String API = "/rest/agent-api";
  static final String PASSWORD = "changeit";

  private final Path dir;
  private final Path received;
  private final HttpsServer server;
  private final String baseUrl;
  /** Upload grants handed out with each config answer: grant id to its project and expiry. */
  private final Map<String, long[]> grants = new ConcurrentHashMap<>();
  private final AtomicInteger seq = new AtomicInteger();

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("usage: HubStub <port> <folder>");
      System.exit(2);
    }
    HubStub hub = new HubStub(Integer.parseInt(args[0]), Paths.get(args[1]));
    System.out.println("Hub stand-in listening: " + hub.baseUrl + API);
  }

  public HubStub(int port, Path dir) throws Exception {
    this.dir = dir.toAbsolutePath();
    this.received = this.dir.resolve("received");
    Files.createDirectories(received.resolve("config"));
    Files.createDirectories(received.resolve("metrics"));
    Files.createDirectories(received.resolve("snapshots"));
    Properties state = state();
    String host = state.getProperty("host");
    Files.writeString(this.dir.resolve("hosts"), "127.0.0.1 " + host + "\n127.0.0.1 localhost\n");

    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
    server.setHttpsConfigurator(new HttpsConfigurator(sslContext(host)));
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext(API + "/config", ex -> handle(ex, this::config));
    server.createContext(API + "/metrics", ex -> handle(ex, this::metrics));
    server.createContext("/upload", ex -> handle(ex, this::upload));
    server.createContext("/agent/latest", ex -> handle(ex, this::agentUpdate));
    server.createContext("/stub/projects/", ex -> handle(ex, this::dashboard));
    server.start();

    baseUrl = "https://" + host + ":" + server.getAddress().getPort();
    Files.writeString(this.dir.resolve("hub.url.tmp"), baseUrl + API);
    Files.move(this.dir.resolve("hub.url.tmp"), this.dir.resolve("hub.url"), java.nio.file.StandardCopyOption.ATOMIC_MOVE);
  }

  public void stop() {
    server.stop(0);
  }

  interface Handler {
    void handle(HttpExchange ex) throws Exception;
  }

  private void handle(HttpExchange ex, Handler handler) {
    try {
      handler.handle(ex);
    } catch (Exception e) {
      e.printStackTrace();
      try {
        ex.sendResponseHeaders(500, -1);
      } catch (IOException ignored) {
        // the answer was already started
      }
    } finally {
      ex.close();
    }
  }

  // ---- state and TLS

  private synchronized Properties state() throws IOException {
    Path file = dir.resolve("hub.properties");
    if (!Files.exists(file)) {
      Files.createDirectories(dir);
      Files.writeString(file, String.join("\n",
          "# the agent's qrebel.auth_token that this project accepts",
          "token=stub-token",
          "projectId=1",
          "projectName=Stub Project",
          "host=local.hub.example",
          "useEventQueue=true",
          "sampling.enabled=false",
          "sampling.latencyBuckets=100,1000",
          "sampling.ioBuckets=10,100",
          "# seconds",
          "sampling.frameDuration=60",
          "# lifetime of an upload grant, seconds",
          "grantTtl=3600",
          "# an HTTP status (e.g. 403 or 503) to refuse /config or uploads with; empty answers normally",
          "config.status=",
          "upload.status=", ""));
    }
    Properties p = new Properties();
    try (Reader r = Files.newBufferedReader(file)) {
      p.load(r);
    }
    return p;
  }

  private SSLContext sslContext(String host) throws Exception {
    Path tls = dir.resolve("tls");
    Path keyStore = tls.resolve("hub.p12");
    if (!Files.exists(keyStore)) {
      Files.createDirectories(tls);
      keytool("-genkeypair", "-alias", "hub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
          "-dname", "CN=" + host, "-ext", "SAN=dns:" + host + ",dns:localhost", "-storetype", "PKCS12",
          "-keystore", keyStore.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD);
      keytool("-exportcert", "-rfc", "-alias", "hub", "-keystore", keyStore.toString(), "-storepass", PASSWORD,
          "-file", tls.resolve("hub.crt").toString());
      keytool("-importcert", "-noprompt", "-alias", "hub", "-file", tls.resolve("hub.crt").toString(),
          "-storetype", "PKCS12", "-keystore", tls.resolve("truststore.p12").toString(), "-storepass", PASSWORD);
    }
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keyStore)) {
      ks.load(in, PASSWORD.toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, PASSWORD.toCharArray());
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    return ctx;
  }

  private static void keytool(String... args) throws Exception {
    List<String> cmd = new ArrayList<>();
    cmd.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
    cmd.addAll(List.of(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (p.waitFor() != 0) {
      throw new IOException("keytool failed: " + out);
    }
  }

  // ---- agent API

  /** The project whose token the request carries, or null after answering 401. */
  private Properties project(HttpExchange ex) throws IOException {
    Properties state = state();
    if (!"POST".equals(ex.getRequestMethod())) {
      ex.sendResponseHeaders(405, -1);
      return null;
    }
    if (!state.getProperty("token").equals(ex.getRequestHeaders().getFirst("Authorization"))) {
      ex.sendResponseHeaders(401, -1);
      return null;
    }
    return state;
  }

  private void config(HttpExchange ex) throws Exception {
    byte[] body = ex.getRequestBody().readAllBytes();
    Properties state = project(ex);
    if (state == null) {
      return;
    }
    Map<String, Object> request = asMap(Json.parse(new String(body, StandardCharsets.UTF_8)));
    Files.write(received.resolve("config").resolve(next() + ".json"), body);

    String refuse = state.getProperty("config.status", "").trim();
    if (!refuse.isEmpty()) {
      send(ex, Integer.parseInt(refuse), "text/plain", "Refused by the hub stand-in (config.status=" + refuse + ")");
      return;
    }
    long projectId = Long.parseLong(state.getProperty("projectId"));
    String grant = UUID.randomUUID().toString();
    long expiresAt = System.currentTimeMillis() + 1000L * Long.parseLong(state.getProperty("grantTtl"));
    grants.put(grant, new long[] {projectId, expiresAt});

    Map<String, Object> sampling = new LinkedHashMap<>();
    sampling.put("samplingEnabled", Boolean.parseBoolean(state.getProperty("sampling.enabled")));
    sampling.put("latencyBuckets", longs(state.getProperty("sampling.latencyBuckets")));
    sampling.put("ioBuckets", longs(state.getProperty("sampling.ioBuckets")));
    sampling.put("frameDuration", Long.parseLong(state.getProperty("sampling.frameDuration")));

    String template = "p/$projectId/t/$transactionPartitionIdByte/$transactionRootId/$eventId.json";
    Map<String, Object> storage = new LinkedHashMap<>();
    storage.put("endpoint", baseUrl + "/upload");
    storage.put("postFormData", Map.of("grant", grant));
    storage.put("transactionRootUrlTemplate", template);
    storage.put("subEventUrlTemplate", template.replace("/t/", "/sub/"));
    storage.put("expiresAt", expiresAt);

    Map<String, Object> answer = new LinkedHashMap<>();
    answer.put("projectId", projectId);
    answer.put("projectName", state.getProperty("projectName"));
    answer.put("projectUrl", baseUrl + "/stub/projects/" + projectId);
    answer.put("downloadUrl", baseUrl + "/agent/latest");
    if (Files.exists(updateJar())) {
      answer.put("agentUpdateUrl", baseUrl + "/agent/latest");
    }
    answer.put("useEventQueue", Boolean.parseBoolean(state.getProperty("useEventQueue")));
    answer.put("hitSamplingConfig", sampling);
    answer.put("storageConfig", storage);
    System.out.println("config request from app " + request.get("appInfo") + ": project " + projectId);
    send(ex, 200, "application/json", Json.write(answer));
  }

  private void metrics(HttpExchange ex) throws Exception {
    byte[] body = ex.getRequestBody().readAllBytes();
    if (project(ex) == null) {
      return;
    }
    String path = ex.getRequestURI().getPath().substring((API + "/metrics").length());
    String kind = path.isEmpty() ? "agent" : path.substring(1);
    if (!List.of("agent", "app", "version", "run-end").contains(kind)) {
      ex.sendResponseHeaders(404, -1);
      return;
    }
    Json.parse(new String(body, StandardCharsets.UTF_8));
    Files.write(received.resolve("metrics").resolve(next() + "-" + kind + ".json"), body);
    // No body: the agent never closes these responses, and a body would keep the connection taken.
    ex.sendResponseHeaders(204, -1);
  }

  // ---- upload storage

  private void upload(HttpExchange ex) throws Exception {
    byte[] body = ex.getRequestBody().readAllBytes();
    String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
    int b = contentType.indexOf("boundary=");
    if (!"POST".equals(ex.getRequestMethod()) || b < 0) {
      uploadAnswer(ex, 400, null, "not a multipart POST");
      return;
    }
    Map<String, byte[]> parts = multipart(body, contentType.substring(b + "boundary=".length()).replace("\"", ""));
    String key = text(parts.get("key"));
    long[] grant = grants.get(text(parts.get("grant")));
    if (grant == null || grant[1] < System.currentTimeMillis()) {
      uploadAnswer(ex, 403, key, "unknown or expired grant");
      return;
    }
    String refuse = state().getProperty("upload.status", "").trim();
    if (!refuse.isEmpty()) {
      uploadAnswer(ex, Integer.parseInt(refuse), key, "upload.status=" + refuse);
      return;
    }
    byte[] file = parts.get("file");
    if (key == null || file == null) {
      uploadAnswer(ex, 400, key, "key or file missing");
      return;
    }
    // Only the file part is gzip'd, whatever the request header says of the whole body.
    if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
      try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(file))) {
        file = in.readAllBytes();
      }
    }
    Map<String, Object> snapshot = asMap(Json.parse(new String(file, StandardCharsets.UTF_8)));
    if (!Long.valueOf(5).equals(snapshot.get("protocolVersion")) || !Long.valueOf(grant[0]).equals(snapshot.get("projectId"))) {
      uploadAnswer(ex, 400, key, "protocolVersion " + snapshot.get("protocolVersion") + ", projectId " + snapshot.get("projectId"));
      return;
    }
    Path snapshots = received.resolve("snapshots");
    Path target = snapshots.resolve(key).normalize();
    if (!target.startsWith(snapshots)) {
      uploadAnswer(ex, 400, key, "key outside the storage");
      return;
    }
    Files.createDirectories(target.getParent());
    Files.write(target, file);
    uploadAnswer(ex, 204, key, "stored");
  }

  private void uploadAnswer(HttpExchange ex, int status, String key, String note) throws IOException {
    synchronized (this) {
      Files.writeString(received.resolve("uploads.log"), status + " " + key + " " + note + "\n",
          StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
    ex.sendResponseHeaders(status, -1);
  }

  /** Splits a multipart/form-data body into its parts by field name. */
  static Map<String, byte[]> multipart(byte[] body, String boundary) {
    Map<String, byte[]> parts = new HashMap<>();
    byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    int pos = indexOf(body, delimiter, 0);
    while (pos >= 0) {
      int start = pos + delimiter.length;
      if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
        break;
      }
      int end = indexOf(body, delimiter, start);
      if (end < 0) {
        break;
      }
      int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
      String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
      int n = headers.indexOf("name=\"");
      if (n >= 0 && headersEnd < end) {
        String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
        // the part's content ends with the CRLF before the next delimiter
        byte[] content = new byte[end - 2 - (headersEnd + 4)];
        System.arraycopy(body, headersEnd + 4, content, 0, content.length);
        parts.put(name, content);
      }
      pos = end;
    }
    return parts;
  }

  private static int indexOf(byte[] data, byte[] pattern, int from) {
    outer:
    for (int i = from; i <= data.length - pattern.length; i++) {
      for (int j = 0; j < pattern.length; j++) {
        if (data[i + j] != pattern[j]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }

  // ---- agent update and dashboard

  private Path updateJar() {
    return dir.resolve("agent").resolve("update.jar");
  }

  private void agentUpdate(HttpExchange ex) throws Exception {
    if (!Files.exists(updateJar())) {
      ex.sendResponseHeaders(404, -1);
      return;
    }
    byte[] jar = Files.readAllBytes(updateJar());
    String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(jar));
    ex.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
    if (md5.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
      ex.sendResponseHeaders(304, -1);
      return;
    }
    ex.getResponseHeaders().set("Content-Type", "application/java-archive");
    ex.sendResponseHeaders(200, jar.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(jar);
    }
  }

  private void dashboard(HttpExchange ex) throws Exception {
    StringBuilder page = new StringBuilder("Hub stand-in, received:\n");
    try (var files = Files.walk(received)) {
      files.filter(Files::isRegularFile).forEach(f -> page.append(received.relativize(f)).append('\n'));
    }
    send(ex, 200, "text/plain", page.toString());
  }

  // ---- helpers

  private String next() {
    return String.format("%04d", seq.incrementAndGet());
  }

  private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static String text(byte[] part) {
    return part == null ? null : new String(part, StandardCharsets.UTF_8);
  }

  private static long[] longs(String list) {
    return List.of(list.split(",")).stream().map(String::trim).mapToLong(Long::parseLong).toArray();
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> asMap(Object json) throws IOException {
    if (!(json instanceof Map)) {
      throw new IOException("JSON object expected");
    }
    return (Map<String, Object>) json;
  }

  /** Just enough JSON: objects, arrays, strings, integers, decimals, booleans and null. */
  static final class Json {
    private final String s;
    private int i;

    private Json(String s) {
      this.s = s;
    }

    static Object parse(String text) throws IOException {
      Json json = new Json(text);
      Object value = json.value();
      json.ws();
      if (json.i != text.length()) {
        throw new IOException("Trailing data in JSON at " + json.i);
      }
      return value;
    }

    private void ws() {
      while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
        i++;
      }
    }

    private Object value() throws IOException {
      ws();
      if (i >= s.length()) {
        throw new IOException("Unexpected end of JSON");
      }
      char c = s.charAt(i);
      if (c == '{') {
        Map<String, Object> map = new LinkedHashMap<>();
        i++;
        ws();
        if (s.charAt(i) == '}') {
          i++;
          return map;
        }
        do {
          ws();
          String key = string();
          ws();
          expect(':');
          map.put(key, value());
          ws();
        } while (s.charAt(i++) == ',');
        if (s.charAt(i - 1) != '}') {
          throw new IOException("'}' expected at " + (i - 1));
        }
        return map;
      }
      if (c == '[') {
        List<Object> list = new ArrayList<>();
        i++;
        ws();
        if (s.charAt(i) == ']') {
          i++;
          return list;
        }
        do {
          list.add(value());
          ws();
        } while (s.charAt(i++) == ',');
        if (s.charAt(i - 1) != ']') {
          throw new IOException("']' expected at " + (i - 1));
        }
        return list;
      }
      if (c == '"') {
        return string();
      }
      for (String word : new String[] {"true", "false", "null"}) {
        if (s.startsWith(word, i)) {
          i += word.length();
          return word.equals("null") ? null : Boolean.valueOf(word);
        }
      }
      int start = i;
      while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
        i++;
      }
      String number = s.substring(start, i);
      if (number.isEmpty()) {
        throw new IOException("Unexpected '" + c + "' in JSON at " + start);
      }
      return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
    }

    private void expect(char c) throws IOException {
      if (i >= s.length() || s.charAt(i) != c) {
        throw new IOException("'" + c + "' expected at " + i);
      }
      i++;
    }

    private String string() throws IOException {
      expect('"');
      StringBuilder out = new StringBuilder();
      while (true) {
        char c = s.charAt(i++);
        if (c == '"') {
          return out.toString();
        }
        if (c == '\\') {
          char e = s.charAt(i++);
          switch (e) {
            case 'n': out.append('\n'); break;
            case 't': out.append('\t'); break;
            case 'r': out.append('\r'); break;
            case 'b': out.append('\b'); break;
            case 'f': out.append('\f'); break;
            case 'u': out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
            default: out.append(e);
          }
        } else {
          out.append(c);
        }
      }
    }

    static String write(Object value) {
      StringBuilder out = new StringBuilder();
      write(value, out);
      return out.toString();
    }

    private static void write(Object value, StringBuilder out) {
      if (value instanceof Map) {
        out.append('{');
        String sep = "";
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
          out.append(sep);
          write(String.valueOf(e.getKey()), out);
          out.append(':');
          write(e.getValue(), out);
          sep = ",";
        }
        out.append('}');
      } else if (value instanceof long[]) {
        out.append('[');
        long[] array = (long[]) value;
        for (int k = 0; k < array.length; k++) {
          out.append(k == 0 ? "" : ",").append(array[k]);
        }
        out.append(']');
      } else if (value instanceof String) {
        out.append('"');
        for (char c : ((String) value).toCharArray()) {
          if (c == '"' || c == '\\') {
            out.append('\\').append(c);
          } else if (c < 0x20) {
            out.append(String.format("\\u%04x", (int) c));
          } else {
            out.append(c);
          }
        }
        out.append('"');
      } else {
        out.append(value);
      }
    }
  }
}
