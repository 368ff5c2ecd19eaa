/*
 * Keeps one Call per thread in a ThreadLocal and turns it into a MongoDB3IOQuery when the
 * outermost wrapped driver call ends. onStartCall and onEndCall raise and lower the nesting depth,
 * and the Call is removed once the depth drops back to 0. Between them, onExecute records each
 * protocol sent, onReturn adds rows from replies, and onError keeps the first failure.
 * getCurrentQuery and linkThreadToQuery pass a Call to another thread. There a linked Call
 * forwards rows and errors to the original, locking on it because both threads may update it at
 * once, and never makes a query of its own.
 */
package com.talnolio.xrebel.mongodb3.dependent;

import com.mongodb.MongoNamespace;
import com.mongodb.bulk.DeleteRequest;
import com.mongodb.bulk.InsertRequest;
import com.mongodb.bulk.UpdateRequest;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.connection.QueryResult;
import com.talnolio.xrebel.mongodb3.sdk.MongoDB3Collector;
import com.talnolio.xrebel.mongodb3.sdk.XrGetMore;
import com.talnolio.xrebel.mongodb3.sdk.XrMongoDBProtocol;
import com.talnolio.xrebel.mongodb3.sdk.XrProtocolType;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.mongodb.MongoDB3IOQuery;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

import java.util.List;

/**
 * Makes one query of each outermost driver call that sent something to the server: the first
 * protocol gives the method, collection and body, each protocol a round trip, and the replies the
 * row count.
 */
public class MongoDBCollectorImpl implements MongoDB3Collector {

  private static final JsonWriterSettings SHELL = new JsonWriterSettings(JsonMode.SHELL);

  private final IOCollector ioCollector;
  /**
   * Null while no wrapped driver call is open on this thread.
   */
  private final ThreadLocal<Call> current = new ThreadLocal<Call>();

  public MongoDBCollectorImpl(IOCollector ioCollector) {
    this.ioCollector = ioCollector;
  }

  @Override
  public void onStartCall(Object target) {
    // Only the outermost call creates the Call, and with it its Stopwatch; nested calls just
    // deepen it.
    Call call = current.get();
    if (call == null) {
      call = new Call(null);
      current.set(call);
    }
    call.depth++;
  }

  @Override
  public void onStartCall(Object target, Object options) {
    onStartCall(target);
    Call call = current.get();
    // Only the outermost call marks a bulk write. It counts as ordered unless the options are
    // BulkWriteOptions with isOrdered false, so null or other options give true.
    if (call.depth == 1) {
      call.bulkWrite = true;
      call.bulkWriteOrdered = !(options instanceof BulkWriteOptions) || ((BulkWriteOptions) options).isOrdered();
    }
  }

  @Override
  public void onExecute(XrMongoDBProtocol protocol) {
    Call call = current.get();
    // A protocol run outside any wrapped call is ignored, and so is one run on a linked thread;
    // only the owning thread counts round trips.
    if (call == null || call.link != null) {
      return;
    }
    call.roundtrips++;
    // Remembers where the reply will come back, so onReturn counts it at this depth only.
    call.replyDepth = call.depth;
    List requests = protocol.__xr__requests();
    // The batch size is read on every getMore, even after the body is set, so the last getMore's
    // numberToReturn wins.
    if (protocol.__xr__type() == XrProtocolType.GET_MORE && requests != null && !requests.isEmpty()) {
      call.batchSize = ((XrGetMore) requests.get(0)).numberToReturn;
    }
    // Only the first protocol sets body, method and collection; later ones, such as getMore, only
    // add round trips.
    if (call.body != null) {
      return;
    }
    call.body = describe(requests);
    call.method = method(protocol.__xr__type(), requests);
    Object namespace = protocol.__xr__namespace();
    call.collection = namespace instanceof MongoNamespace ? ((MongoNamespace) namespace).getCollectionName() : null;
    if (protocol.__xr__type() == XrProtocolType.COMMAND && requests != null && !requests.isEmpty()) {
      // a command runs on "db.$cmd" and names its collection as the value of its first field
      BsonDocument command = (BsonDocument) requests.get(0);
      if (!command.isEmpty()) {
        // For {count: "users", ...} the collection becomes "users" and the method becomes "count";
        // a non-string first value keeps the namespace's collection.
        BsonValue value = command.get(command.getFirstKey());
        call.collection = value.isString() ? value.asString().getValue() : call.collection;
      }
      BsonValue batchSize = command.get("batchSize");
      if (batchSize != null && batchSize.isNumber()) {
        call.batchSize = batchSize.asNumber().intValue();
      }
    }
  }

  @Override
  public void onReturn(Object result) {
    Call call = current.get();
    if (call == null) {
      return;
    }
    if (call.link == null) {
      // each wrapped driver method above the protocol returns its reply again: it is counted once,
      // where the protocol was executed
      if (call.replyDepth != call.depth) {
        return;
      }
      // Resetting to 0, a depth an open call never has, makes the enclosing calls' returns skip
      // the check above. For example, with the protocol executed at depth 2, the return at depth 2
      // counts and the later one at depth 1 does not.
      call.replyDepth = 0;
    }
    Call target = call.link != null ? call.link : call;
    int rows = countRows(result);
    if (rows > 0) {
      // A linked thread may add rows while the owner builds its query. Before the query exists the
      // rows are kept on the Call, which onEndCall copies; afterwards they go straight into the
      // query.
      synchronized (target) {
        if (target.query != null) {
          target.query.numRowsProcessed += rows;
        } else {
          target.rows += rows;
        }
      }
    }
  }

  @Override
  public void onError(Exception e, String method) {
    Call call = current.get();
    if (call == null) {
      return;
    }
    Call target = call.link != null ? call.link : call;
    // Once the query exists, a later failure is recorded on it, keeping only the first.
    if (target.query != null) {
      if (target.query.exception == null) {
        target.query.exception = e;
      }
      return;
    }
    if (target.exception == null) {
      target.exception = e;
    }
    // When no protocol was sent, the failing method name is the only method the query will have.
    if (target.method == null) {
      target.method = method;
    }
  }

  /**
   * The outermost call ends: it becomes a query if it sent anything or failed.
   */
  @Override
  public void onEndCall() {
    Call call = current.get();
    // The pre-decrement lets only the end of the outermost call go on; nested ends just unwind.
    if (call == null || --call.depth > 0) {
      return;
    }
    current.remove();
    // Linked calls, and calls that neither sent a protocol nor failed, end without a query; the
    // ThreadLocal has already been cleared.
    if (call.link != null || (call.roundtrips == 0 && call.exception == null)) {
      return;
    }
    TimeMeasurement time = call.stopwatch.stop();
    MongoDB3IOQuery query = new MongoDB3IOQuery(time.startTimeInMillis, time.durationInNanos, call.method, call.body,
        call.collection, call.bulkWrite, call.bulkWriteOrdered, ioCollector.stackProvider().getStackSnapshot(), call.exception);
    query.roundtrips = call.roundtrips;
    query.batchSize = call.batchSize;
    // The same lock as onReturn, so rows from a linked thread land either in call.rows before this
    // copy or in the query after it, and none are lost.
    synchronized (call) {
      query.numRowsProcessed = call.rows;
      call.query = query;
    }
    // call.query is set even when the collector is inactive, so linked threads still have a
    // target; only the add is skipped.
    if (ioCollector.isActive()) {
      ioCollector.add(query);
    }
  }

  @Override
  public Object getCurrentQuery() {
    // The Call itself serves as the token for linkThreadToQuery, or null when no call is open.
    return current.get();
  }

  @Override
  public void linkThreadToQuery(Object query) {
    if (query instanceof Call) {
      Call call = (Call) query;
      // A link always points at the root Call, even when a linked Call is passed in, so chains
      // stay one level deep. It starts at depth 1, so driver calls on this thread nest inside it,
      // and it replaces whatever Call this thread held.
      Call link = new Call(call.link != null ? call.link : call);
      link.depth = 1;
      current.set(link);
    }
  }

  /**
   * For a command the method is the first key of the first document, e.g. "aggregate", or
   * "command" if there is no such key. Any other type not listed uses its enum name in lower case.
   */
  private static String method(XrProtocolType type, List requests) {
    switch (type) {
      case COMMAND:
        return requests != null && !requests.isEmpty() && !((BsonDocument) requests.get(0)).isEmpty()
            ? ((BsonDocument) requests.get(0)).getFirstKey() : "command";
      case QUERY:
        return "find";
      case GET_MORE:
        return "getMore";
      case KILL_CURSOR:
        return "killCursors";
      default:
        return type.name().toLowerCase();
    }
  }

  /**
   * Joins all requests with ", ". An update is written as its filter followed by {"update": ...}.
   * Null requests give a null body, so a later protocol may still describe the call, but an empty
   * list gives "", which is kept.
   */
  private static String describe(List requests) {
    if (requests == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (Object request : requests) {
      if (sb.length() > 0) {
        sb.append(", ");
      }
      if (request instanceof BsonDocument) {
        sb.append(((BsonDocument) request).toJson(SHELL));
      } else if (request instanceof InsertRequest) {
        sb.append(((InsertRequest) request).getDocument().toJson(SHELL));
      } else if (request instanceof UpdateRequest) {
        sb.append(((UpdateRequest) request).getFilter().toJson(SHELL)).append(", ")
            .append(new BsonDocument("update", ((UpdateRequest) request).getUpdateValue()).toJson(SHELL));
      } else if (request instanceof DeleteRequest) {
        sb.append(((DeleteRequest) request).getFilter().toJson(SHELL));
      } else {
        sb.append(request);
      }
    }
    return sb.toString();
  }

  /**
   * Documents in a legacy reply, in a command reply's cursor batch, or the "n" of a write command
   * reply.
   */
  private static int countRows(Object result) {
    // A legacy reply counts its returned documents.
    if (result instanceof QueryResult) {
      return ((QueryResult) result).getResults().size();
    }
    if (result instanceof BsonDocument) {
      BsonDocument reply = (BsonDocument) result;
      BsonValue cursor = reply.get("cursor");
      if (cursor != null && cursor.isDocument()) {
        // firstBatch is checked before nextBatch, and the first array found is the count; a reply
        // without a cursor batch falls back to "n".
        for (String batch : new String[]{"firstBatch", "nextBatch"}) {
          BsonValue documents = cursor.asDocument().get(batch);
          if (documents != null && documents.isArray()) {
            return documents.asArray().size();
          }
        }
      }
      BsonValue n = reply.get("n");
      if (n != null && n.isNumber()) {
        return n.asNumber().intValue();
      }
    }
    return 0;
  }

  /**
   * One outermost driver call on a thread; link is set for a callback that continues another
   * call.
   */
  private static class Call {
    /**
     * The root Call a linked thread continues; null on the thread that owns the call.
     */
    final Call link;
    final Stopwatch stopwatch = new Stopwatch();
    int depth;
    String method;
    String collection;
    String body;
    boolean bulkWrite;
    boolean bulkWriteOrdered;
    /**
     * One per executed protocol; when it stays 0 and no error occurs, no query is made.
     */
    int roundtrips;
    /** The depth of the call that executed the last protocol, until its reply is counted. */
    int replyDepth;
    int batchSize;
    /**
     * Rows counted before the query exists; read and written only while holding this Call's lock.
     */
    int rows;
    Exception exception;
    /**
     * Set once by onEndCall under this Call's lock; after that, rows and errors go to it.
     */
    MongoDB3IOQuery query;

    Call(Call link) {
      this.link = link;
    }
  }
}
