/*
 * Builds a reduced StackNode tree from a recorded call trace tree, keeping only nodes whose timing
 * or role is of interest plus the ancestors needed to reach them. Times become fractions of the
 * whole trace's execution time, so build must set executionTime before buildNode runs. buildNode
 * classifies each node against the cumulative share of its nearest kept ancestor and recurses into
 * the children. attachChildren then links the kept children and adjusts type and hidden flags. As
 * a Callable the build can run on an executor, and the source tree is truncated only after it has
 * been read.
 */
package com.talnolio.xrebel.traces.filter;

import com.talnolio.xrebel.async.AsyncConnectionPoint;
import com.talnolio.xrebel.remote.RemoteTraces;
import com.talnolio.xrebel.sdk.MethodOfInterestType;
import com.talnolio.xrebel.sdk.StackNode;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.sdk.traces.CallTraceNode;
import com.talnolio.xrebel.sdk.traces.CallTraceTree;
import com.talnolio.xrebel.sdk.traces.TraceContext;
import com.talnolio.xrebel.traces.TracesConfiguration;
import com.talnolio.xrebel.traces.FilteredTrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Creates a trace, that is a subset of trace tree, with only relevant information, like:
 * - operation execution time
 * - each step execution time
 * - each step own execution time
 * - className
 * - methodName
 * - fileName
 * - lineNumber
 */
public class TraceTreeBuilder implements Callable {

  private final CallTraceTree traceTree;

  private final TracesConfiguration configuration;

  /**
   * Total trace time in nanoseconds and the denominator of every ratio; it stays 0 until build
   * runs.
   */
  protected long executionTime;

  private final boolean traceEnabled;

  private final RemoteTraces remoteTraces;

  public TraceTreeBuilder(TraceContext traceContext, TracesConfiguration configuration, RemoteTraces remoteTraces) {
    this.traceTree = traceContext.traceTree;
    this.configuration = configuration;
    this.traceEnabled = traceContext.isTraceEnabled;
    this.remoteTraces = remoteTraces;
  }

  public FilteredTrace build() throws Exception {
    executionTime = traceTree.getExecutionTime();
    // The root is measured against a parent ratio of 1.0, the whole trace.
    StackNode root = buildNode(traceTree.root(), 1.0);
    // Called only after the whole tree has been converted, because buildNode reads node times and
    // children.
    traceTree.truncate();
    return new FilteredTrace(executionTime, root, traceEnabled);
  }

  protected StackNode buildNode(CallTraceNode node, double parent) {
    double cumulative = toRatio(node.getExecutionTime());
    // Own time minus the remote time reported for the node's IO query ids, clamped at 0 and capped
    // at the cumulative share. For example, 30 ms of own time with 40 ms of remote time gives 0.
    double own = Math.min(cumulative, toRatio(Math.max(0, node.getOwnTime() - remoteTraces.getRemoteTime(node.getIOQueryIdList()))));
    // children are compared against the nearest reported ancestor
    double parentRatio = parent;
    StackNode result = null;
    MethodOfInterestType type = classify(node, parent, cumulative, own);
    if (type != MethodOfInterestType.NONE) {
      result = createStackNode(node, cumulative, own, type);
      parentRatio = cumulative;
    }
    // Children are built before a plain node is settled, because a node of type NONE is kept only
    // when at least one descendant is kept.
    List statesInclusiveIO = this.buildChildren(node, parentRatio);
    if (result == null && statesInclusiveIO != null) {
      // Kept only as a path to kept descendants, with type NONE.
      result = createStackNode(node, cumulative, own, type);
    }
    if (result != null) {
      attachChildren(result, statesInclusiveIO);
      return result;
    }
    // Null tells the caller that the whole subtree was dropped.
    return null;
  }

  private double toRatio(long nanos) {
    // An execution time of 0 yields a ratio of 0 for every node instead of dividing by zero.
    return executionTime > 0 ? (nanos / (double) executionTime) : 0.0;
  }

  private List<StackNode> buildChildren(CallTraceNode node, double cumulative) {
    List nodes = null;
    Iterator childNode$iterator = node.children().iterator();
    while (childNode$iterator.hasNext()) {
      CallTraceNode childNode = (CallTraceNode) childNode$iterator.next();
      StackNode childInclusiveIO = this.buildNode(childNode, cumulative);
      if (childInclusiveIO != null) {
        if (nodes == null) {
          nodes = new LinkedList();
        }
        nodes.add(childInclusiveIO);
      }
    }
    // Returns null rather than an empty list when no child survives; buildNode relies on this.
    return nodes;
  }

  private void attachChildren(StackNode parent, List<StackNode> traces) {
    if (traces == null) return;
    parent.traces = traces;
    Iterator state$iterator = parent.traces.iterator();
    while (state$iterator.hasNext()) {
      StackNode state = (StackNode) state$iterator.next();
      state.parent = parent;
      // propagateDelta runs before updateHidden, and updateHidden reads parent.traces, which is
      // assigned above.
      this.propagateDelta(parent, state);
      this.updateHidden(parent, state);
    }
  }

  private void propagateDelta(StackNode parent, StackNode child) {
    // A NONE node directly above a CUMULATIVE_DELTA child is retyped PARENT_OF_CUMULATIVE_DELTA
    // and made visible.
    if (parent.type == MethodOfInterestType.NONE && child.type == MethodOfInterestType.CUMULATIVE_DELTA) {
      parent.type = MethodOfInterestType.PARENT_OF_CUMULATIVE_DELTA;
      parent.hidden = false;
    }
  }

  private void updateHidden(StackNode parent, StackNode child) {
    // A CUMULATIVE_DELTA node that has children of its own and is its parent's only child is
    // hidden.
    if (child.traces != null && child.type == MethodOfInterestType.CUMULATIVE_DELTA && parent.traces.size() == 1) {
      child.hidden = true;
    }
  }

  private StackNode createStackNode(CallTraceNode node, double cumulative, double own,
      MethodOfInterestType methodOfInterestReason) {
    MethodInfo info = node.methodInfo();
    // Percentages are rounded here, and the boolean argument is true exactly when the type is
    // NONE.
    StackNode result = new StackNode(node.methodId(), info.packageName, info.className, info.methodName, info.sourceFile,
        node.getLineNumber(), this.roundPercent(cumulative), this.roundPercent(own), methodOfInterestReason == MethodOfInterestType.NONE,
        node.getIOQueryIdList(), methodOfInterestReason, node.getJspInfo(), this.toUuidList(node.asyncPoints));
    return result;
  }

  private double roundPercent(double percent) {
    // Converts a ratio to a percent with two decimals: 0.123456 becomes 1234.56, rounds to 1235,
    // then 12.35.
    return (double) Math.round(percent * 10000) / 100;
  }

  private MethodOfInterestType classify(CallTraceNode node, double parent, double cumulative, double own) {
    // Checked in this order, and the first match wins. With filterThreshold 0.1, parent 0.8,
    // cumulative 0.3 and own 0.05, the own-time test fails and 0.8 - 0.3 = 0.5 gives
    // CUMULATIVE_DELTA.
    if (node.isRoot()) {
      return MethodOfInterestType.ROOT;
    } else if (this.isAsyncForkPoint(node)) {
      return MethodOfInterestType.ASYNC_FORK_POINT;
    } else if (own > configuration.filterThreshold) {
      return MethodOfInterestType.OWN_TIME;
    } else if (parent - cumulative >= configuration.filterThreshold && cumulative > configuration.filterThreshold) {
      return MethodOfInterestType.CUMULATIVE_DELTA;
    } else if (this.isIoQuery(node)) {
      return MethodOfInterestType.IO_QUERY;
    } else {
      return MethodOfInterestType.NONE;
    }
  }

  private boolean isIoQuery(CallTraceNode node) {
    // Holds only when showAllIo is on and the node has at least one IO query id.
    return configuration.showAllIo && node.getIOQueryIdList() != null && !node.getIOQueryIdList().isEmpty();
  }

  private boolean isAsyncForkPoint(CallTraceNode node) {
    if (node.asyncPoints != null && !node.asyncPoints.isEmpty()) {
      Iterator asyncPoint$iterator = node.asyncPoints.iterator();
      while (asyncPoint$iterator.hasNext()) {
        AsyncConnectionPoint asyncPoint = (AsyncConnectionPoint) asyncPoint$iterator.next();
        // A single joined point is enough to make the node a fork point.
        if (asyncPoint.joined) {
          return true;
        }
      }
    }
    return false;
  }

  private List<UUID> toUuidList(List<AsyncConnectionPoint> asyncPoints) {
    // Null stays null, so a node without async points carries no id list.
    if (asyncPoints == null) {
      return null;
    } else {
      List uuidList = new ArrayList(asyncPoints.size());
      Iterator point$iterator = asyncPoints.iterator();
      while (point$iterator.hasNext()) {
        AsyncConnectionPoint point = (AsyncConnectionPoint) point$iterator.next();
        uuidList.add(point.id);
      }
      return uuidList;
    }
  }

  @Override
  public Object call() throws Exception {
    return build();
  }

}
