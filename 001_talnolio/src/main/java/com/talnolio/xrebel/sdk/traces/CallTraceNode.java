package com.talnolio.xrebel.sdk.traces;

import com.talnolio.xrebel.async.AsyncConnectionPoint;
import com.talnolio.xrebel.sdk.protocol.JspStackInfo;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.traces.JspMethodInfo;
import com.talnolio.xrebel.traces.MethodInfoRegistry;
import com.talnolio.xrebel.traces.RootMethodInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One method of a call tree. All calls of the same method from the same parent node share one
 * node, so times are sums over those calls (in the time provider's unit, nanoseconds).
 */
public class CallTraceNode {

  /**
   * The id the tracing transformer gave the method: a running number shifted left by
   * {@link #LINE_BITS}, with the method's first line number in the low bits.
   */
  public static final int LINE_BITS = 16;
  private static final long LINE_MASK = (1L << LINE_BITS) - 1;

  final long methodId;
  final CallTraceNode parent;
  /** Only the root has one. */
  private final RootMethodInfo rootMethodInfo;

  List<CallTraceNode> children;
  /** Sum of the times of all finished calls. */
  long executionTime;
  /** Sum of the times of the finished calls of the children. */
  long childrenTime;
  /** Start of the call in progress. */
  long startTime;
  int count;
  /** Kept even when short, because something (an async join) refers to it. */
  boolean pinned;

  private volatile List<UUID> ioQueryIds;
  public volatile List<AsyncConnectionPoint> asyncPoints;

  CallTraceNode(long methodId, CallTraceNode parent, RootMethodInfo rootMethodInfo) {
    this.methodId = methodId;
    this.parent = parent;
    this.rootMethodInfo = rootMethodInfo;
  }

  /**
   * Finds the child node of the method, or adds one.
   */
  CallTraceNode child(long id) {
    if (children == null) {
      children = new ArrayList<CallTraceNode>(4);
    }
    // the last child is the most likely one, e.g. in a loop
    for (int i = children.size() - 1; i >= 0; i--) {
      CallTraceNode child = children.get(i);
      if (child.methodId == id) {
        return child;
      }
    }
    CallTraceNode child = new CallTraceNode(id, this, null);
    children.add(child);
    return child;
  }

  /**
   * True when the node carries nothing but its own time.
   */
  boolean isBare() {
    return !pinned && children == null && ioQueryIds == null && asyncPoints == null;
  }

  public long methodId() {
    return methodId;
  }

  public boolean isRoot() {
    return parent == null;
  }

  public List<CallTraceNode> children() {
    return children != null ? children : Collections.<CallTraceNode>emptyList();
  }

  public long getExecutionTime() {
    return executionTime;
  }

  public long getOwnTime() {
    return Math.max(0, executionTime - childrenTime);
  }

  public int getCount() {
    return count;
  }

  public List<UUID> getIOQueryIdList() {
    return ioQueryIds;
  }

  public synchronized void addIOQueryId(UUID id) {
    if (ioQueryIds == null) {
      ioQueryIds = new CopyOnWriteArrayList<UUID>();
    }
    ioQueryIds.add(id);
  }

  synchronized void addAsyncPoint(AsyncConnectionPoint point) {
    if (asyncPoints == null) {
      asyncPoints = new CopyOnWriteArrayList<AsyncConnectionPoint>();
    }
    asyncPoints.add(point);
  }

  /**
   * The root takes its info from the method the trace started in; a method the registry does not
   * know gets a placeholder, so a node always has a name.
   */
  public MethodInfo methodInfo() {
    if (isRoot()) {
      return MethodInfoRegistry.fromRootMethodInfo(rootMethodInfo);
    }
    MethodInfo info = MethodInfoRegistry.getInstance().get(methodId);
    return info != null ? info : new MethodInfo(methodId, "", "Unknown", "unknown", null);
  }

  /**
   * First line of the method, or -1 when it is not known.
   */
  public int getLineNumber() {
    int line = isRoot() ? 0 : (int) (methodId & LINE_MASK);
    return line > 0 ? line : -1;
  }

  public JspStackInfo getJspInfo() {
    MethodInfo info = isRoot() ? null : MethodInfoRegistry.getInstance().get(methodId);
    return info instanceof JspMethodInfo ? ((JspMethodInfo) info).getJspStackInfo() : null;
  }

  @Override
  public String toString() {
    return methodInfo() + "(" + executionTime + ")";
  }
}
