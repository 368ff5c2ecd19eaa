/*
 * Supplies a stack snapshot for the current point of execution, taking it from the active call
 * trace tree when possible and otherwise from the JVM thread stack.
 */
package com.talnolio.xrebel.traces.stack;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.traces.CallTraceTree;
import com.talnolio.xrebel.sdk.traces.TraceLog;
import com.talnolio.xrebel.traces.StackSnapshot;
import com.talnolio.xrebel.traces.sdk.StackProvider;

@Singleton
public class TraceStackProvider implements StackProvider {

  private final TraceLog traceLog;

  @Inject
  public TraceStackProvider(TraceLog traceLog) {
    this.traceLog = traceLog;
  }

  @Override
  public StackSnapshot getStackSnapshot () {
    // Use captured execution traces if available
    if (traceLog != null) {
      CallTraceTree tree = traceLog.getTraceTree();
      CollectorContext context = CurrentSinks.getPrimaryContext();
      // The trace tree is used only while a primary collector context exists and has not stopped.
      // In every other case, including a null traceLog or a null tree, the plain thread stack is
      // captured instead.
      if (tree != null && context != null && !context.isStopped()) {
        return tree.takeSnapshot();
      }
    }
    return new StackTraceSnapshot(Thread.currentThread().getStackTrace());
  }

}
