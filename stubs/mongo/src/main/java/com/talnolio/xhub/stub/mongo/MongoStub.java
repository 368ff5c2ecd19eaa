/*
 * Stand-in for a MongoDB server, which can't be had here: it speaks the MongoDB wire protocol on
 * loopback for what the 2.x and 3.x Java drivers send in the runs (OP_QUERY commands answered with
 * OP_REPLY, OP_QUERY queries on a collection, OP_INSERT, OP_GET_MORE, OP_KILL_CURSORS), from its own
 * state: one list of documents per namespace, kept in memory.
 *
 * It answers as a server of wire version 3 and version 2.4.14: the 3.x driver then sends its
 * commands and queries as OP_QUERY (OP_MSG needs wire version 6), the 2.x driver its writes as
 * OP_INSERT. Queries match on equality of top-level fields.
 *
 * Start: java stubs/mongo/src/main/java/com/talnolio/xhub/stub/mongo/MongoStub.java <port> <port file>
 * Port 0 picks a free port; the port listened on is written to the port file.
 */
package com.talnolio.xhub.stub.mongo;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class MongoStub {

  private static final int OP_REPLY = 1;
  private static final int OP_INSERT = 2002;
  private static final int OP_QUERY = 2004;
  private static final int OP_GET_MORE = 2005;
  private static final int OP_KILL_CURSORS = 2007;

  /** The documents of each namespace ("db.collection"). */
  private final Map<String, List<Map<String, Object>>> collections = new ConcurrentHashMap<>();

  public static void main(String[] args) throws Exception {
    ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
    Files.write(Paths.get(args[1]), String.valueOf(server.getLocalPort()).getBytes(StandardCharsets.US_ASCII));
    System.out.println("MongoDB stand-in listening on " + server.getLocalPort());
    MongoStub stub = new MongoStub();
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
        byte[] head = new byte[4];
        in.readFully(head);
        int length = le(head).getInt();
        byte[] message = new byte[length];
        System.arraycopy(head, 0, message, 0, 4);
        in.readFully(message, 4, length - 4);
        ByteBuffer buffer = le(message);
        buffer.position(4);
        int requestId = buffer.getInt();
        buffer.getInt(); // responseTo
        int opCode = buffer.getInt();
        List<Map<String, Object>> reply = handle(opCode, buffer);
        if (reply != null) {
          out.write(reply(requestId, reply));
          out.flush();
        }
      }
    } catch (IOException e) {
      // the driver closed the connection
    }
  }

  /** The documents to answer with, or null for a message that gets no answer. */
  private List<Map<String, Object>> handle(int opCode, ByteBuffer in) {
    switch (opCode) {
      case OP_QUERY: {
        in.getInt(); // flags
        String namespace = cstring(in);
        int skip = in.getInt();
        in.getInt(); // numberToReturn: every match is returned in the first batch
        Map<String, Object> query = document(in);
        if (namespace.endsWith(".$cmd")) {
          return Collections.singletonList(command(namespace.substring(0, namespace.indexOf('.')), query));
        }
        // Only the filter under $query is used, and modifiers such as $orderby beside it are
        // ignored, so results come back in insertion order, whereas a MongoDB server sorts by
        // $orderby.
        Object filter = query.containsKey("$query") ? query.get("$query") : query;
        List<Map<String, Object>> found = find(namespace, asDocument(filter));
        return found.subList(Math.min(skip, found.size()), found.size());
      }
      case OP_INSERT: {
        in.getInt(); // flags
        String namespace = cstring(in);
        List<Map<String, Object>> documents = new ArrayList<>();
        while (in.hasRemaining()) {
          documents.add(document(in));
        }
        insert(namespace, documents);
        return null;
      }
      case OP_GET_MORE:
        return Collections.emptyList(); // every cursor is exhausted by its first batch
      case OP_KILL_CURSORS:
        return null;
      default:
        throw new IllegalStateException("op code " + opCode + " is not served by this stand-in");
    }
  }

  /** The answer to a command; its name is the first key of the document. */
  private Map<String, Object> command(String database, Map<String, Object> command) {
    String name = command.keySet().iterator().next();
    Map<String, Object> answer = new LinkedHashMap<>();
    switch (name.toLowerCase()) {
      case "ismaster":
        answer.put("ismaster", true);
        answer.put("maxBsonObjectSize", 16 * 1024 * 1024);
        answer.put("maxMessageSizeBytes", 48000000);
        answer.put("maxWriteBatchSize", 1000);
        answer.put("localTime", new Date());
        answer.put("minWireVersion", 0);
        answer.put("maxWireVersion", 3);
        break;
      case "buildinfo":
        answer.put("version", "2.4.14");
        answer.put("versionArray", Arrays.asList(2, 4, 14, 0));
        break;
      case "insert": {
        List<Map<String, Object>> documents = new ArrayList<>();
        for (Object document : (List<?>) command.get("documents")) {
          documents.add(asDocument(document));
        }
        insert(database + "." + command.get(name), documents);
        answer.put("n", documents.size());
        break;
      }
      case "count": {
        // The skip and limit fields of the count command are ignored here, so n counts every
        // match, while MongoDB applies them to the count.
        Object filter = command.get("query");
        answer.put("n", find(database + "." + command.get(name), filter == null ? new LinkedHashMap<>() : asDocument(filter)).size());
        break;
      }
      case "getlasterror":
        answer.put("n", 0);
        answer.put("err", null);
        break;
      default:
        // ping, getnonce, killCursors, endSessions and the like need nothing but ok
        break;
    }
    answer.put("ok", 1.0);
    return answer;
  }

  /**
   * Documents are stored as sent, so a document without an _id gets none and a repeated _id is
   * accepted, where a MongoDB server adds a missing _id and rejects a repeated one with a
   * duplicate key error.
   */
  private void insert(String namespace, List<Map<String, Object>> documents) {
    List<Map<String, Object>> collection = collections.computeIfAbsent(namespace, n -> Collections.synchronizedList(new ArrayList<>()));
    collection.addAll(documents);
  }

  private List<Map<String, Object>> find(String namespace, Map<String, Object> filter) {
    List<Map<String, Object>> found = new ArrayList<>();
    List<Map<String, Object>> collection = collections.getOrDefault(namespace, Collections.emptyList());
    synchronized (collection) {
      for (Map<String, Object> document : collection) {
        boolean matches = true;
        for (Map.Entry<String, Object> condition : filter.entrySet()) {
          // Each condition is compared as a whole value, so a filter such as {"age": {"$gt": 1}}
          // matches only a document whose age field equals that map, and a dotted name looks for a
          // top-level key of that literal name, unlike MongoDB, which reads $gt as an operator and
          // dots as paths into subdocuments.
          matches &= Objects.deepEquals(document.get(condition.getKey()), condition.getValue());
        }
        if (matches) {
          found.add(document);
        }
      }
    }
    return found;
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> asDocument(Object value) {
    return (Map<String, Object>) value;
  }

  private static byte[] reply(int requestId, List<Map<String, Object>> documents) {
    ByteBuffer out = le(new byte[36]);
    ByteArrayBuilder body = new ByteArrayBuilder();
    for (Map<String, Object> document : documents) {
      body.append(encode(document));
    }
    out.putInt(36 + body.length);
    out.putInt(requestId + 1_000_000);
    out.putInt(requestId);
    out.putInt(OP_REPLY);
    out.putInt(0); // responseFlags
    out.putLong(0); // cursorID: no more batches
    out.putInt(0); // startingFrom
    out.putInt(documents.size());
    ByteArrayBuilder whole = new ByteArrayBuilder();
    whole.append(out.array());
    whole.append(body.toByteArray());
    return whole.toByteArray();
  }

  // BSON (bsonspec.org), the element types the drivers send here

  /** A BSON ObjectId, kept as its twelve bytes. */
  private static final class ObjectId {
    final byte[] bytes;

    ObjectId(byte[] bytes) {
      this.bytes = bytes;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof ObjectId && Arrays.equals(bytes, ((ObjectId) o).bytes);
    }

    @Override
    public int hashCode() {
      return Arrays.hashCode(bytes);
    }
  }

  /** An element kept as its type and raw bytes (binary, timestamp, decimal128 and the like). */
  private static final class Raw {
    final byte type;
    final byte[] bytes;

    Raw(byte type, byte[] bytes) {
      this.type = type;
      this.bytes = bytes;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Raw && type == ((Raw) o).type && Arrays.equals(bytes, ((Raw) o).bytes);
    }

    @Override
    public int hashCode() {
      return Arrays.hashCode(bytes);
    }
  }

  private static Map<String, Object> document(ByteBuffer in) {
    int start = in.position();
    int length = in.getInt();
    Map<String, Object> document = new LinkedHashMap<>();
    while (in.position() < start + length - 1) {
      byte type = in.get();
      String name = cstring(in);
      document.put(name, value(type, in));
    }
    in.get(); // the closing 0
    return document;
  }

  private static Object value(byte type, ByteBuffer in) {
    switch (type) {
      case 1:
        return in.getDouble();
      case 2: {
        byte[] bytes = new byte[in.getInt()];
        in.get(bytes);
        return new String(bytes, 0, bytes.length - 1, StandardCharsets.UTF_8);
      }
      case 3:
        return document(in);
      case 4:
        return new ArrayList<>(document(in).values());
      case 5: {
        byte[] bytes = new byte[in.getInt() + 1];
        in.get(bytes);
        return new Raw(type, bytes);
      }
      case 7: {
        byte[] bytes = new byte[12];
        in.get(bytes);
        return new ObjectId(bytes);
      }
      case 8:
        return in.get() != 0;
      case 9:
        return new Date(in.getLong());
      case 10:
        return null;
      case 16:
        return in.getInt();
      case 17: {
        byte[] bytes = new byte[8];
        in.get(bytes);
        return new Raw(type, bytes);
      }
      case 18:
        return in.getLong();
      case 19: {
        byte[] bytes = new byte[16];
        in.get(bytes);
        return new Raw(type, bytes);
      }
      default:
        throw new IllegalStateException("BSON type " + type + " is not served by this stand-in");
    }
  }

  private static byte[] encode(Map<String, ?> document) {
    ByteArrayBuilder body = new ByteArrayBuilder();
    for (Map.Entry<String, ?> element : document.entrySet()) {
      Object value = element.getValue();
      ByteArrayBuilder bytes = new ByteArrayBuilder();
      byte type;
      if (value instanceof Double) {
        type = 1;
        bytes.append(le(new byte[8]).putDouble((Double) value).array());
      } else if (value instanceof String) {
        type = 2;
        byte[] text = ((String) value).getBytes(StandardCharsets.UTF_8);
        bytes.append(le(new byte[4]).putInt(text.length + 1).array()).append(text).append(new byte[1]);
      } else if (value instanceof Map) {
        type = 3;
        bytes.append(encode(asDocument(value)));
      } else if (value instanceof List) {
        type = 4;
        Map<String, Object> array = new LinkedHashMap<>();
        for (Object item : (List<?>) value) {
          array.put(String.valueOf(array.size()), item);
        }
        bytes.append(encode(array));
      } else if (value instanceof ObjectId) {
        type = 7;
        bytes.append(((ObjectId) value).bytes);
      } else if (value instanceof Boolean) {
        type = 8;
        bytes.append(new byte[] {(byte) ((Boolean) value ? 1 : 0)});
      } else if (value instanceof Date) {
        type = 9;
        bytes.append(le(new byte[8]).putLong(((Date) value).getTime()).array());
      } else if (value == null) {
        type = 10;
      } else if (value instanceof Integer) {
        type = 16;
        bytes.append(le(new byte[4]).putInt((Integer) value).array());
      } else if (value instanceof Long) {
        type = 18;
        bytes.append(le(new byte[8]).putLong((Long) value).array());
      } else {
        Raw raw = (Raw) value;
        type = raw.type;
        bytes.append(raw.bytes);
      }
      body.append(new byte[] {type}).append(element.getKey().getBytes(StandardCharsets.UTF_8)).append(new byte[1])
          .append(bytes.toByteArray());
    }
    ByteArrayBuilder whole = new ByteArrayBuilder();
    whole.append(le(new byte[4]).putInt(4 + body.length + 1).array()).append(body.toByteArray()).append(new byte[1]);
    return whole.toByteArray();
  }

  private static String cstring(ByteBuffer in) {
    int start = in.position();
    while (in.get() != 0) {
      // up to the terminating 0
    }
    return new String(in.array(), start, in.position() - start - 1, StandardCharsets.UTF_8);
  }

  private static ByteBuffer le(byte[] bytes) {
    return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
  }

  /** A growing byte array. */
  private static final class ByteArrayBuilder {
    private byte[] bytes = new byte[64];
    int length;

    ByteArrayBuilder append(byte[] more) {
      if (length + more.length > bytes.length) {
        bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, length + more.length));
      }
      System.arraycopy(more, 0, bytes, length, more.length);
      length += more.length;
      return this;
    }

    byte[] toByteArray() {
      return Arrays.copyOf(bytes, length);
    }
  }
}
