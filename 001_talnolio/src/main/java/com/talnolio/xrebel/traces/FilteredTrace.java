/*
 * Immutable result of trace filtering: the trace id, its filtered stack tree, and whether trace
 * data is enabled.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.sdk.StackNode;

public class FilteredTrace {

  public final long traceId;

  public final StackNode stackNode;

  public final boolean traceDataEnabled;

  public FilteredTrace(long traceId, StackNode stackNode, boolean traceDataEnabled) {
    this.traceId = traceId;
    this.stackNode = stackNode;
    this.traceDataEnabled = traceDataEnabled;
  }
}
