/*
 * Attaches each IO query's id to the trace node that was current when the query was registered,
 * and falls back to the node current at finish. Queries with no active trace context are not
 * recorded anywhere.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xhub.agent.bundled.com.google.common.collect.MapMaker;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.IOQueryListener;
import com.talnolio.xrebel.sdk.traces.CallTraceNode;
import com.talnolio.xrebel.sdk.traces.TraceContext;

import java.util.concurrent.ConcurrentMap;

@Singleton
public class IOQueryTraceListener implements IOQueryListener {

  /**
   * Weak keys let an unfinished query be garbage collected without keeping its entry, and Guava
   * compares weak keys by identity, not equals.
   */
  private ConcurrentMap<IOQuery, CallTraceNode> nodesByQuery = new MapMaker().weakKeys().makeMap();

  @Override
  public void registerQuery(IOQuery query) {
    CallTraceNode node = currentNode();
    if (node != null) {
      nodesByQuery.put(query, node);
    }
  }

  @Override
  public void finishQuery(IOQuery query) {
    // Removing rather than reading clears the entry, so a second finish for the same query falls
    // back to the current node.
    CallTraceNode node = nodesByQuery.remove(query);
    if (node == null) {
      // the query was not registered with a node,
      // so just add it where it finishes
      node = currentNode();
    }
    if (node != null) {
      node.addIOQueryId(query.queryId);
    }
  }

  /**
   * Returns the current node of the active trace tree, or its root if there is none; returns null
   * when no TRACE sink is present.
   */
  private CallTraceNode currentNode() {
    TraceContext ctx = CurrentSinks.get(ContextType.TRACE);
    if (ctx != null) {
      return ctx.traceTree.currentOrRoot();
    }
    return null;
  }
}
