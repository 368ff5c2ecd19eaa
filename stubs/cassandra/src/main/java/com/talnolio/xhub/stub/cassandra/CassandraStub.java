/*
 * Stand-in for a Cassandra node, which can't be had here: it speaks the CQL native protocol v4 on
 * loopback for what the DataStax 3.x Java driver sends in the runs (OPTIONS, STARTUP, REGISTER,
 * QUERY, PREPARE, EXECUTE, BATCH), from its own state: the tables created, each a list of rows kept
 * in memory as the bytes the driver sent.
 *
 * It knows the driver's system.local / system.peers queries (one node, no peers), answers its
 * system_schema queries with no rows, and knows a small CQL:
 *   CREATE TABLE [IF NOT EXISTS] ks.t (col type [PRIMARY KEY], ..[, PRIMARY KEY (col)])
 *   INSERT INTO ks.t (col, ..) VALUES (?, ..)
 *   SELECT * | col, .. FROM ks.t [WHERE col = ?]
 * Other statements (CREATE KEYSPACE, USE) are accepted and change nothing. Values are bind markers.
 * Rows are answered in pages of the fetch size the driver asks for; the paging state is the index
 * of the next row.
 *
 * Start: java stubs/cassandra/src/main/java/com/talnolio/xhub/stub/cassandra/CassandraStub.java <port> <port file>
 * Port 0 picks a free port; the port listened on is written to the port file.
 */
package com.talnolio.xhub.stub.cassandra;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CassandraStub {

  private static final int ERROR = 0x00, STARTUP = 0x01, READY = 0x02, OPTIONS = 0x05, SUPPORTED = 0x06, QUERY = 0x07,
      RESULT = 0x08, PREPARE = 0x09, EXECUTE = 0x0A, REGISTER = 0x0B, BATCH = 0x0D;

  /** CQL type names and their protocol ids. */
  private static final Map<String, Integer> TYPES = new LinkedHashMap<>();

  static {
    TYPES.put("ascii", 0x01);
    TYPES.put("bigint", 0x02);
    TYPES.put("blob", 0x03);
    TYPES.put("boolean", 0x04);
    TYPES.put("double", 0x07);
    TYPES.put("int", 0x09);
    TYPES.put("timestamp", 0x0B);
    TYPES.put("uuid", 0x0C);
    TYPES.put("text", 0x0D);
    TYPES.put("varchar", 0x0D);
    TYPES.put("inet", 0x10);
  }

  private static final Pattern CREATE_TABLE = Pattern.compile(
      "CREATE TABLE (?:IF NOT EXISTS )?(\\w+)\\.(\\w+) ?\\((.*)\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern INSERT = Pattern.compile(
      "INSERT INTO (\\w+)\\.(\\w+) ?\\(([^)]*)\\) VALUES ?\\(([^)]*)\\)", Pattern.CASE_INSENSITIVE);
  private static final Pattern SELECT = Pattern.compile(
      "SELECT (.+?) FROM (\\w+)\\.(\\w+)(?: WHERE (\\w+) ?= ?\\?)?", Pattern.CASE_INSENSITIVE);

  /** A column: its name and CQL type. */
  private static final class Column {
    final String name;
    final String type;

    Column(String name, String type) {
      this.name = name;
      this.type = type;
    }
  }

  /** A table: its columns and rows (one byte array per column, null where unset). */
  private static final class Table {
    final String keyspace;
    final String name;
    final List<Column> columns;
    final List<byte[][]> rows = Collections.synchronizedList(new ArrayList<>());

    Table(String keyspace, String name, List<Column> columns) {
      this.keyspace = keyspace;
      this.name = name;
      this.columns = columns;
    }

    int index(String column) {
      for (int i = 0; i < columns.size(); i++) {
        if (columns.get(i).name.equalsIgnoreCase(column)) {
          return i;
        }
      }
      throw new IllegalArgumentException("Undefined column name " + column);
    }
  }

  /** An answer: the result set's keyspace, table, columns and rows. */
  private static final class Rows {
    final String keyspace;
    final String table;
    final List<Column> columns;
    final List<byte[][]> rows;

    Rows(String keyspace, String table, List<Column> columns, List<byte[][]> rows) {
      this.keyspace = keyspace;
      this.table = table;
      this.columns = columns;
      this.rows = rows;
    }
  }

  /** An invalid request, answered with an ERROR. */
  private static final class InvalidRequest extends RuntimeException {
    InvalidRequest(String message) {
      super(message);
    }
  }

  private final Map<String, Table> tables = new ConcurrentHashMap<>();
  private final Map<String, String> prepared = new ConcurrentHashMap<>();
  private final UUID hostId = UUID.randomUUID();
  private final UUID schemaVersion = UUID.randomUUID();

  public static void main(String[] args) throws Exception {
    ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
    Files.write(Paths.get(args[1]), String.valueOf(server.getLocalPort()).getBytes(StandardCharsets.US_ASCII));
    System.out.println("Cassandra stand-in listening on " + server.getLocalPort());
    CassandraStub stub = new CassandraStub();
    while (true) {
      Socket socket = server.accept();
      Thread connection = new Thread(() -> stub.serve(socket), "connection " + socket.getPort());
      connection.setDaemon(true);
      connection.start();
    }
  }

  private void serve(Socket socket) {
    try (Socket s = socket) {
      DataInputStream in = new DataInputStream(s.getInputStream());
      OutputStream out = s.getOutputStream();
      while (true) {
        int version = in.readUnsignedByte();
        in.readUnsignedByte(); // flags: no compression, no tracing
        short stream = in.readShort();
        int opCode = in.readUnsignedByte();
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        if (version != 4) {
          // the driver tries a lower version on this error
          out.write(frame(version, stream, ERROR, error(0x000A, "Invalid or unsupported protocol version (" + version + ")")));
          out.flush();
          continue;
        }
        byte[][] answer;
        try {
          answer = handle(opCode, ByteBuffer.wrap(body));
        } catch (InvalidRequest e) {
          answer = new byte[][] {{ERROR}, error(0x2200, e.getMessage())};
        } catch (RuntimeException e) {
          e.printStackTrace();
          answer = new byte[][] {{ERROR}, error(0x0000, String.valueOf(e))};
        }
        out.write(frame(4, stream, answer[0][0], answer[1]));
        out.flush();
      }
    } catch (IOException e) {
      // the driver closed the connection
    }
  }

  /** The opcode and body of the answer to a request. */
  private byte[][] handle(int opCode, ByteBuffer in) throws IOException {
    switch (opCode) {
      case OPTIONS: {
        Body body = new Body();
        body.out.writeShort(2);
        body.string("CQL_VERSION").out.writeShort(1);
        body.string("3.4.4");
        body.string("COMPRESSION").out.writeShort(0);
        return new byte[][] {{SUPPORTED}, body.bytes()};
      }
      case STARTUP:
      case REGISTER:
        return new byte[][] {{READY}, new byte[0]};
      case QUERY: {
        String cql = longString(in);
        List<byte[]> values = new ArrayList<>();
        int[] page = new int[2];
        boolean skipMetadata = parameters(in, values, page);
        return new byte[][] {{RESULT}, result(run(cql, values), skipMetadata, page)};
      }
      case PREPARE: {
        String cql = longString(in);
        byte[] id = id(cql);
        prepared.put(Arrays.toString(id), cql);
        return new byte[][] {{RESULT}, preparedResult(id, cql)};
      }
      case EXECUTE: {
        byte[] id = new byte[in.getShort()];
        in.get(id);
        String cql = prepared.get(Arrays.toString(id));
        if (cql == null) {
          throw new InvalidRequest("Prepared query with ID " + Arrays.toString(id) + " not found");
        }
        List<byte[]> values = new ArrayList<>();
        int[] page = new int[2];
        boolean skipMetadata = parameters(in, values, page);
        return new byte[][] {{RESULT}, result(run(cql, values), skipMetadata, page)};
      }
      case BATCH: {
        in.get(); // logged, unlogged or counter: all run the same here
        int count = in.getShort();
        for (int i = 0; i < count; i++) {
          String cql;
          if (in.get() == 0) {
            cql = longString(in);
          } else {
            byte[] id = new byte[in.getShort()];
            in.get(id);
            cql = prepared.get(Arrays.toString(id));
          }
          List<byte[]> values = new ArrayList<>();
          int valueCount = in.getShort();
          for (int v = 0; v < valueCount; v++) {
            values.add(bytes(in));
          }
          run(cql, values);
        }
        return new byte[][] {{RESULT}, result(null, false, null)};
      }
      default:
        throw new InvalidRequest("opcode " + opCode + " is not served by this stand-in");
    }
  }

  /**
   * Reads the query parameters: the values into values, the page size and the first row of the page
   * into page; whether the result metadata is skipped.
   */
  private static boolean parameters(ByteBuffer in, List<byte[]> values, int[] page) {
    in.getShort(); // consistency
    int flags = in.get();
    if ((flags & 0x01) != 0) {
      int count = in.getShort();
      for (int i = 0; i < count; i++) {
        if ((flags & 0x40) != 0) {
          string(in); // a value's name: values are taken in order
        }
        values.add(bytes(in));
      }
    }
    if ((flags & 0x04) != 0) {
      page[0] = in.getInt();
    }
    if ((flags & 0x08) != 0) {
      page[1] = ByteBuffer.wrap(bytes(in)).getInt();
    }
    return (flags & 0x02) != 0;
  }

  /** Runs a statement; its rows, or null for a statement without rows. */
  private Rows run(String cql, List<byte[]> values) {
    String statement = cql.trim().replaceAll("\\s+", " ").replaceAll(";$", "");
    String lower = statement.toLowerCase(Locale.ROOT);
    if (lower.startsWith("select") && lower.contains(" from system.local")) {
      return local();
    }
    if (lower.startsWith("select * from system.peers_v2")) {
      throw new InvalidRequest("unconfigured table peers_v2");
    }
    if (lower.startsWith("select") && lower.contains(" from system.peers")) {
      return new Rows("system", "peers", columns("peer inet", "rpc_address inet", "data_center text", "rack text",
          "release_version text", "tokens set<text>", "host_id uuid", "schema_version uuid"), new ArrayList<>());
    }
    if (lower.startsWith("select") && lower.contains(" from system_schema.")) {
      // the driver reads the schema: this node describes none
      return new Rows("system_schema", "keyspaces", new ArrayList<>(), new ArrayList<>());
    }
    Matcher m = CREATE_TABLE.matcher(statement);
    if (m.matches()) {
      createTable(m.group(1), m.group(2), m.group(3));
      return null;
    }
    m = INSERT.matcher(statement);
    if (m.matches()) {
      Table table = table(m.group(1), m.group(2));
      String[] names = m.group(3).split(" ?, ?");
      byte[][] row = new byte[table.columns.size()][];
      for (int i = 0; i < names.length; i++) {
        row[table.index(names[i].trim())] = values.get(i);
      }
      table.rows.add(row);
      return null;
    }
    m = SELECT.matcher(statement);
    if (m.matches()) {
      Table table = table(m.group(2), m.group(3));
      List<Column> columns = new ArrayList<>();
      List<Integer> indexes = new ArrayList<>();
      for (String name : m.group(1).trim().equals("*") ? names(table) : m.group(1).split(" ?, ?")) {
        int index = table.index(name.trim());
        columns.add(table.columns.get(index));
        indexes.add(index);
      }
      List<byte[][]> rows = new ArrayList<>();
      synchronized (table.rows) {
        for (byte[][] row : table.rows) {
          if (m.group(4) == null || Arrays.equals(row[table.index(m.group(4))], values.get(0))) {
            byte[][] selected = new byte[indexes.size()][];
            for (int i = 0; i < indexes.size(); i++) {
              selected[i] = row[indexes.get(i)];
            }
            rows.add(selected);
          }
        }
      }
      return new Rows(table.keyspace, table.name, columns, rows);
    }
    if (lower.startsWith("create keyspace") || lower.startsWith("use ")) {
      return null;
    }
    throw new InvalidRequest("this stand-in does not know the statement: " + statement);
  }

  private void createTable(String keyspace, String name, String definition) {
    List<Column> columns = new ArrayList<>();
    for (String part : definition.split(",(?![^(]*\\))")) {
      String[] words = part.trim().split(" ");
      if (!words[0].equalsIgnoreCase("PRIMARY")) {
        columns.add(new Column(words[0], words[1].toLowerCase(Locale.ROOT)));
      }
    }
    tables.putIfAbsent(keyspace + "." + name, new Table(keyspace, name, columns));
  }

  private Table table(String keyspace, String name) {
    Table table = tables.get(keyspace + "." + name);
    if (table == null) {
      throw new InvalidRequest("unconfigured table " + name);
    }
    return table;
  }

  private static String[] names(Table table) {
    String[] names = new String[table.columns.size()];
    for (int i = 0; i < names.length; i++) {
      names[i] = table.columns.get(i).name;
    }
    return names;
  }

  /** The one row of system.local: this node on loopback, its own data center and rack. */
  private Rows local() {
    byte[] loopback = InetAddress.getLoopbackAddress().getAddress();
    ByteBuffer tokens = ByteBuffer.allocate(4 + 4 + 1);
    tokens.putInt(1).putInt(1).put((byte) '0');
    byte[][] row = {text("local"), text("Stand-in Cluster"), text("datacenter1"), text("rack1"), text("3.11.10"),
        text("org.apache.cassandra.dht.Murmur3Partitioner"), tokens.array(), uuid(hostId), uuid(schemaVersion),
        loopback, loopback, loopback};
    return new Rows("system", "local", columns("key text", "cluster_name text", "data_center text", "rack text",
        "release_version text", "partitioner text", "tokens set<text>", "host_id uuid", "schema_version uuid",
        "broadcast_address inet", "listen_address inet", "rpc_address inet"), Collections.singletonList(row));
  }

  private static List<Column> columns(String... definitions) {
    List<Column> columns = new ArrayList<>();
    for (String definition : definitions) {
      String[] words = definition.split(" ");
      columns.add(new Column(words[0], words[1]));
    }
    return columns;
  }

  // answers

  /** A RESULT body: Void for null, else Rows, the page of them that page (size, first row) names. */
  private static byte[] result(Rows rows, boolean skipMetadata, int[] page) throws IOException {
    Body body = new Body();
    if (rows == null) {
      body.out.writeInt(0x0001);
      return body.bytes();
    }
    body.out.writeInt(0x0002);
    int end = page[0] > 0 ? Math.min(rows.rows.size(), page[1] + page[0]) : rows.rows.size();
    byte[] pagingState = end < rows.rows.size() ? ByteBuffer.allocate(4).putInt(end).array() : null;
    if (skipMetadata) {
      body.out.writeInt(pagingState == null ? 0x0004 : 0x0006);
      body.out.writeInt(rows.columns.size());
      if (pagingState != null) {
        body.bytes(pagingState);
      }
    } else {
      metadata(body, rows.keyspace, rows.table, rows.columns, null, pagingState);
    }
    List<byte[][]> pageRows = rows.rows.subList(Math.min(page[1], end), end);
    body.out.writeInt(pageRows.size());
    for (byte[][] row : pageRows) {
      for (byte[] cell : row) {
        body.bytes(cell);
      }
    }
    return body.bytes();
  }

  /** A Prepared result: the id, the bind variables and the columns of the rows it gives. */
  private byte[] preparedResult(byte[] id, String cql) throws IOException {
    String statement = cql.trim().replaceAll("\\s+", " ");
    List<Column> variables = new ArrayList<>();
    Rows resultColumns = null;
    String keyspace;
    String name;
    Matcher m = INSERT.matcher(statement);
    Matcher s = SELECT.matcher(statement);
    if (m.matches()) {
      Table table = table(m.group(1), m.group(2));
      keyspace = table.keyspace;
      name = table.name;
      for (String column : m.group(3).split(" ?, ?")) {
        variables.add(table.columns.get(table.index(column.trim())));
      }
    } else if (s.matches()) {
      Table table = table(s.group(2), s.group(3));
      keyspace = table.keyspace;
      name = table.name;
      if (s.group(4) != null) {
        variables.add(table.columns.get(table.index(s.group(4))));
      }
      resultColumns = run(cql, Collections.singletonList(null));
    } else {
      throw new InvalidRequest("this stand-in prepares only INSERT and SELECT: " + statement);
    }
    Body body = new Body();
    body.out.writeInt(0x0004);
    body.out.writeShort(id.length);
    body.out.write(id);
    metadata(body, keyspace, name, variables, new int[0], null);
    if (resultColumns == null) {
      body.out.writeInt(0x0004);
      body.out.writeInt(0);
    } else {
      metadata(body, keyspace, name, resultColumns.columns, null, null);
    }
    return body.bytes();
  }

  /** Metadata with a global table spec; partition key indexes for prepared variables; a paging state for more rows. */
  private static void metadata(Body body, String keyspace, String table, List<Column> columns, int[] partitionKey,
      byte[] pagingState) throws IOException {
    body.out.writeInt(pagingState == null ? 0x0001 : 0x0003);
    body.out.writeInt(columns.size());
    if (pagingState != null) {
      body.bytes(pagingState);
    }
    if (partitionKey != null) {
      body.out.writeInt(partitionKey.length);
      for (int index : partitionKey) {
        body.out.writeShort(index);
      }
    }
    body.string(keyspace).string(table);
    for (Column column : columns) {
      body.string(column.name);
      if (column.type.startsWith("set<")) {
        body.out.writeShort(0x0022);
        body.out.writeShort(TYPES.get(column.type.substring(4, column.type.length() - 1)));
      } else {
        Integer type = TYPES.get(column.type);
        if (type == null) {
          throw new InvalidRequest("type " + column.type + " is not served by this stand-in");
        }
        body.out.writeShort(type);
      }
    }
  }

  private static byte[] error(int code, String message) throws IOException {
    Body body = new Body();
    body.out.writeInt(code);
    body.string(message);
    return body.bytes();
  }

  private static byte[] frame(int version, short stream, int opCode, byte[] body) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(0x80 | version);
    out.writeByte(0);
    out.writeShort(stream);
    out.writeByte(opCode);
    out.writeInt(body.length);
    out.write(body);
    return bytes.toByteArray();
  }

  private static byte[] id(String cql) {
    try {
      return MessageDigest.getInstance("MD5").digest(cql.getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static byte[] text(String value) {
    return value.getBytes(StandardCharsets.UTF_8);
  }

  private static byte[] uuid(UUID value) {
    return ByteBuffer.allocate(16).putLong(value.getMostSignificantBits()).putLong(value.getLeastSignificantBits()).array();
  }

  // protocol notations: [string], [long string], [bytes]

  private static String string(ByteBuffer in) {
    byte[] bytes = new byte[in.getShort()];
    in.get(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  private static String longString(ByteBuffer in) {
    byte[] bytes = new byte[in.getInt()];
    in.get(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  private static byte[] bytes(ByteBuffer in) {
    int length = in.getInt();
    if (length < 0) {
      return null;
    }
    byte[] bytes = new byte[length];
    in.get(bytes);
    return bytes;
  }

  /** A body being written. */
  private static final class Body {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final DataOutputStream out = new DataOutputStream(bytes);

    Body string(String value) throws IOException {
      byte[] text = value.getBytes(StandardCharsets.UTF_8);
      out.writeShort(text.length);
      out.write(text);
      return this;
    }

    void bytes(byte[] value) throws IOException {
      if (value == null) {
        out.writeInt(-1);
      } else {
        out.writeInt(value.length);
        out.write(value);
      }
    }

    byte[] bytes() {
      return bytes.toByteArray();
    }
  }
}
