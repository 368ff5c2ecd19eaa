/*
 * Tests that drive a CallTraceTree with a ManualClock, moving the time by hand between startMethod
 * and endMethod so every expected duration is exact. The call helper does a single push, wait and
 * pop. Method ids carry a method number above CallTraceNode.LINE_BITS and a line number in the
 * bits below it.
 */
package com.talnolio.xrebel.sdk.traces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talnolio.xrebel.traces.RootMethodInfo;
import com.talnolio.xrebel.traces.stack.TracingStackSnapshot;

import java.util.UUID;
import org.junit.Test;

/**
 * How push/pop calls build the call tree: times, merged calls, pruning of short calls.
 */
public class CallTraceTreeTest {

  private static final long A = 1L << CallTraceNode.LINE_BITS | 10;
  private static final long B = 2L << CallTraceNode.LINE_BITS | 20;
  private static final long C = 3L << CallTraceNode.LINE_BITS;

  private final ManualClock clock = new ManualClock(1000);
  /**
   * The tree is built with 1000L as the third argument; in the pruning test a 500 ns call without
   * IO disappears into its parent.
   */
  private final CallTraceTree tree = new CallTraceTree(new RootMethodInfo("app.Servlet.doGet", "Servlet.java"), clock, 1000L, false);

  private void call(long id, long nanos) {
    tree.startMethod(id);
    clock.now += nanos;
    tree.endMethod(id);
  }

  @Test
  public void ownTimeExcludesTheChildrenAndRepeatedCallsShareANode() {
    tree.startMethod(A);
    clock.now += 5000;
    call(B, 20000);
    call(B, 30000);
    clock.now += 5000;
    tree.endMethod(A);
    tree.endTrace();

    assertEquals(60000, tree.getExecutionTime());
    assertEquals(1, tree.root().children().size());
    CallTraceNode a = tree.root().children().get(0);
    assertEquals(A, a.methodId());
    assertEquals(60000, a.getExecutionTime());
    assertEquals(10000, a.getOwnTime());
    assertEquals(10, a.getLineNumber());
    assertEquals(1, a.children().size());
    CallTraceNode b = a.children().get(0);
    assertEquals(2, b.getCount());
    assertEquals(50000, b.getExecutionTime());
    assertEquals(50000, b.getOwnTime());
    assertSame(tree.root(), tree.currentOrRoot());
  }

  @Test
  public void aShortCallIsPrunedIntoItsParentUnlessItIssuedIo() {
    tree.startMethod(A);
    call(B, 500);
    tree.startMethod(C);
    clock.now += 500;
    tree.currentOrRoot().addIOQueryId(UUID.randomUUID());
    tree.endMethod(C);
    tree.endMethod(A);

    CallTraceNode a = tree.root().children().get(0);
    assertEquals(1, a.children().size());
    assertEquals(C, a.children().get(0).methodId());
    assertEquals(-1, a.children().get(0).getLineNumber());
    assertEquals(1000, a.getExecutionTime());
    assertEquals(500, a.getOwnTime());
  }

  @Test
  public void aPopWithoutPushIsIgnored() {
    tree.endMethod(A);
    call(A, 2000);
    assertEquals(1, tree.root().children().size());
    assertSame(tree.root(), tree.currentOrRoot());
  }

  @Test
  public void theSnapshotListsTheOpenCallsOutermostFirst() {
    tree.startMethod(A);
    tree.startMethod(B);
    TracingStackSnapshot snapshot = (TracingStackSnapshot) tree.takeSnapshot();
    assertEquals(2, snapshot.size);
    assertEquals(A, snapshot.ids[0]);
    assertEquals(B, snapshot.ids[1]);
    assertEquals(20, snapshot.lines[1]);
    assertTrue(snapshot.counts[0] == 1 && snapshot.counts[1] == 1);
  }
}
