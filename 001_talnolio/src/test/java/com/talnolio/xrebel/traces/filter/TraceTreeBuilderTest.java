/*
 * Builds a call tree with a ManualClock, then runs a TraceTreeBuilder with an empty configuration
 * and checks the resulting StackNode tree. The static block registers the four method ids in the
 * MethodInfoRegistry singleton so the nodes resolve to method names. The checks cover node type,
 * percentages, the hidden flag, the line number and which calls are dropped.
 */
package com.talnolio.xrebel.traces.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.conf.InMemoryConfiguration;
import com.talnolio.xrebel.conf.PropertySourceReader;
import com.talnolio.xrebel.remote.EmptyRemoteTraces;
import com.talnolio.xrebel.sdk.MethodOfInterestType;
import com.talnolio.xrebel.sdk.NoContextData;
import com.talnolio.xrebel.sdk.StackNode;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.traces.CallTraceTree;
import com.talnolio.xrebel.sdk.traces.ManualClock;
import com.talnolio.xrebel.sdk.traces.TraceContext;
import com.talnolio.xrebel.traces.FilteredTrace;
import com.talnolio.xrebel.traces.MethodInfoRegistry;
import com.talnolio.xrebel.traces.RootMethodInfo;
import com.talnolio.xrebel.traces.TracesConfiguration;

import java.util.Properties;
import org.junit.Test;

/**
 * Trimming a call tree to the methods of interest (default threshold: 1% of the request).
 */
public class TraceTreeBuilderTest {

  private static final long SLOW = 101L << 16 | 30;
  private static final long FAST = 102L << 16 | 40;
  private static final long WRAPPER = 103L << 16 | 50;
  private static final long INNER = 104L << 16 | 60;

  static {
    MethodInfoRegistry registry = MethodInfoRegistry.getInstance();
    registry.register(SLOW, "app", "Service", "slow", "Service.java");
    registry.register(FAST, "app", "Service", "fast", "Service.java");
    registry.register(WRAPPER, "app", "Service", "wrapper", "Service.java");
    registry.register(INNER, "app", "Service", "inner", "Service.java");
  }

  private final ManualClock clock = new ManualClock(0);
  private final CallTraceTree tree = new CallTraceTree(new RootMethodInfo("app.Servlet.doGet", "Servlet.java"), clock, 0L, false);

  private void call(long id, long nanos) {
    tree.startMethod(id);
    clock.now += nanos;
    tree.endMethod(id);
  }

  @Test
  public void keepsTheMethodsOfInterestAndTheWayToThem() throws Exception {
    // The total is 1000 + 900000 + 5000 + 94000 = 1,000,000 ns. That makes SLOW 90%, INNER 9.4%,
    // FAST 0.5% and the wrapper's own time 0.1%.
    tree.startMethod(WRAPPER);
    clock.now += 1000;
    call(SLOW, 900000);
    call(FAST, 5000);
    call(INNER, 94000);
    tree.endMethod(WRAPPER);
    tree.endTrace();

    // The request context carries NoContextData("test") with type OTHER.
    TraceContext context = new TraceContext(tree, new RequestContext(new NoContextData("test"), ContextType.OTHER), true);
    // No properties are set, so every trace setting takes its default.
    TracesConfiguration config = new TracesConfiguration(new PropertySourceReader(new InMemoryConfiguration(new Properties())));
    FilteredTrace trace = new TraceTreeBuilder(context, config, new EmptyRemoteTraces()).build();

    StackNode root = trace.stackNode;
    assertEquals(MethodOfInterestType.ROOT, root.type);
    assertEquals(100.0, root.cumulativeTime, 0.001);
    // the wrapper (0.1% own time, all of its parent's time) stays, hidden, above its slow calls
    assertEquals(1, root.traces.size());
    StackNode wrapper = root.traces.get(0);
    assertEquals("wrapper", wrapper.methodName);
    assertEquals(MethodOfInterestType.NONE, wrapper.type);
    assertTrue(wrapper.hidden);
    // the 0.5% call is dropped
    assertEquals(2, wrapper.traces.size());
    StackNode slow = wrapper.traces.get(0);
    assertEquals("slow", slow.methodName);
    assertEquals(MethodOfInterestType.OWN_TIME, slow.type);
    assertEquals(90.0, slow.cumulativeTime, 0.001);
    assertEquals(30, slow.lineNumber);
    assertFalse(slow.hidden);
    // A kept leaf has a null traces list rather than an empty one.
    assertNull(slow.traces);
    StackNode inner = wrapper.traces.get(1);
    assertEquals("inner", inner.methodName);
    // ownTime is a percentage of the request, as cumulativeTime is: 94000 of 1,000,000 ns.
    assertEquals(9.4, inner.ownTime, 0.001);
  }
}
