package com.talnolio.xrebel.sdk.traces;

import com.talnolio.xrebel.async.AsyncConnectionPoint;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.sdk.time.TimeProvider;
import com.talnolio.xrebel.traces.RootMethodInfo;
import com.talnolio.xrebel.traces.StackSnapshot;
import com.talnolio.xrebel.traces.stack.TracingStackSnapshot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Call tree of one trace, written only by the traced thread through startMethod and endMethod
 * (which TraceLog.push and pop call with the id of the instrumented method).
 */
public class CallTraceTree {

  private static final AtomicLong traceIds = new AtomicLong();

  /** Every 2048th call is counted for the top methods. */
  private static final int COUNT_MASK = 2047;

  public final long traceId = traceIds.incrementAndGet();

  public final CallTraceNode root;
  public CallTraceNode current;

  public final boolean countMethods;
  /** Sampled invocation counts by method id; null unless countMethods. */
  public final Map<Long, AtomicInteger> methodInvocations;
  /** Number of sampled invocations in methodInvocations. */
  public int methodInvocationCount;
  private int calls;

  private final RootMethodInfo rootMethod;
  private final TimeProvider timeProvider;
  /**
   * A call that is the first of its node, took less than this many nanoseconds and left nothing
   * below it is dropped from the tree; its time stays in the parent's own time.
   */
  private final long pruningThreshold;

  public CallTraceTree(RootMethodInfo rootMethod, TimeProvider timeProvider, long pruningThreshold, boolean countMethods) {
    this.rootMethod = rootMethod;
    this.timeProvider = timeProvider;
    this.pruningThreshold = pruningThreshold;
    this.countMethods = countMethods;
    this.methodInvocations = countMethods ? new ConcurrentHashMap<Long, AtomicInteger>() : null;
    this.root = new CallTraceNode(MethodInfo.ROOT_ID, null, rootMethod);
    this.current = root;
    timeProvider.start();
    root.startTime = timeProvider.getTime();
    root.count = 1;
  }

  public void startMethod(long methodId) {
    if (countMethods && (++calls & COUNT_MASK) == 0) {
      AtomicInteger count = methodInvocations.get(methodId);
      if (count == null) {
        count = new AtomicInteger();
        methodInvocations.put(methodId, count);
      }
      count.incrementAndGet();
      methodInvocationCount++;
    }
    CallTraceNode node = current.child(methodId);
    node.count++;
    current = node;
    node.startTime = timeProvider.getTime();
  }

  /**
   * Closes the call in progress. A pop without a push (the trace began inside the method) is
   * ignored at the root.
   */
  public void endMethod(long methodId) {
    CallTraceNode node = current;
    if (node == root) {
      return;
    }
    long time = timeProvider.getTime() - node.startTime;
    CallTraceNode parent = node.parent;
    current = parent;
    if (node.count == 1 && time < pruningThreshold && node.isBare()) {
      parent.children.remove(node);
      return;
    }
    node.executionTime += time;
    parent.childrenTime += time;
  }

  public void endTrace() {
    root.executionTime = timeProvider.getTime() - root.startTime;
    timeProvider.stop();
  }

  /**
   * The trace's clock now.
   */
  public long getTime() {
    return timeProvider.getTime();
  }

  public CallTraceNode root() {
    return root;
  }

  public CallTraceNode currentOrRoot() {
    CallTraceNode node = current;
    return node != null ? node : root;
  }

  /**
   * Time of the whole trace, in nanoseconds.
   */
  public long getExecutionTime() {
    return root.executionTime;
  }

  /**
   * Frees the nodes once the filtered trace has been built from them.
   */
  public void truncate() {
    root.children = null;
  }

  /**
   * The open calls, outermost first.
   */
  public StackSnapshot takeSnapshot() {
    int size = 0;
    for (CallTraceNode node = currentOrRoot(); !node.isRoot(); node = node.parent) {
      size++;
    }
    long[] ids = new long[size];
    int[] lines = new int[size];
    long[] times = new long[size];
    int[] counts = new int[size];
    int i = size;
    for (CallTraceNode node = currentOrRoot(); !node.isRoot(); node = node.parent) {
      i--;
      ids[i] = node.methodId;
      lines[i] = node.getLineNumber();
      times[i] = node.startTime;
      counts[i] = node.count;
    }
    return new TracingStackSnapshot(ids, lines, size, times, counts, rootMethod);
  }

  public void linkAsyncFork(AsyncConnectionPoint point) {
    currentOrRoot().addAsyncPoint(point);
  }

  public void linkAsyncJoin(AsyncConnectionPoint point) {
    currentOrRoot().addAsyncPoint(point);
  }

  /**
   * Keeps the open calls in the tree however short they turn out, so the place the request waits
   * on its async work stays in it.
   */
  public void createMissingTree() {
    for (CallTraceNode node = currentOrRoot(); node != null; node = node.parent) {
      node.pinned = true;
    }
  }
}
