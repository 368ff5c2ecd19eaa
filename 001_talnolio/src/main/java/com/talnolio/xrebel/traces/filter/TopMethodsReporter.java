/*
 * Turns the method invocation counts recorded in one call trace tree into analytics events for the
 * most frequently invoked methods. run drops trees whose root ran for less than minRequestTime.
 * collectTopMethods keeps counts of at least minCount, sorts them from highest to lowest and keeps
 * at most maxReported. buildEvents resolves each id through MethodInfoRegistry and emits one
 * TOP_METHODS event for each method whose share of all invocations reaches percentageThreshold.
 */
package com.talnolio.xrebel.traces.filter;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xhub.agent.MixpanelEventHandler;
import com.talnolio.xrebel.sdk.protocol.MixpanelEventFrontend;
import com.talnolio.xrebel.sdk.protocol.MixpanelEventName;
import com.talnolio.xrebel.sdk.protocol.MixpanelEventType;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.sdk.traces.CallTraceTree;
import com.talnolio.xrebel.traces.TracesConfiguration;
import com.talnolio.xrebel.traces.MethodInfoRegistry;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TopMethodsReporter implements Runnable {

  private final static Logger LOG = LoggerFactory.getLogger("TopMethods");

  /**
   * Compared against raw recorded counts, so countThreshold is divided by the same factor that the
   * reported execution count is multiplied by.
   */
  private final long minCount;
  private final long minNanos;
  private final MixpanelEventHandler eventSink;
  private final CallTraceTree traceTree;
  private final TracesConfiguration configuration;

  public TopMethodsReporter(TracesConfiguration pConfiguration, MixpanelEventHandler aEventSink,
      CallTraceTree aTraceTree){
    eventSink = aEventSink;
    traceTree = aTraceTree;
    configuration = pConfiguration;
    // each recorded invocation count stands for about 2047 real invocations
    minCount = configuration.countThreshold / 2047;
    // Don't log TopMethods for too fast traces
    minNanos = TimeUnit.MILLISECONDS.toNanos(configuration.minRequestTime);
  }

  @Override
  public void run() {
    // Compared in nanoseconds; with a minRequestTime of 0 no tree is skipped here.
    if (traceTree.root.getExecutionTime() < minNanos)  {
      return;
    }
    List<MixpanelEventFrontend> events = buildEvents();
    Iterator event$iterator = events.iterator();
    while (event$iterator.hasNext()) {
      MixpanelEventFrontend event = (MixpanelEventFrontend) event$iterator.next();
      // Events go out one at a time in descending count order; an empty list sends nothing.
      eventSink.handle(event);
    }
  }

  private List<MixpanelEventFrontend> buildEvents() {
    List topMethods = collectTopMethods();
    if (topMethods.isEmpty()) {
      return Collections.emptyList();
    }

    List result = new java.util.ArrayList(topMethods.size());
    Iterator i$ = topMethods.iterator();
    while (i$.hasNext()) {
      MethodCount method = (MethodCount) i$.next();
      // Ids missing from the registry are dropped without an event, so fewer than maxReported
      // events can result.
      MethodInfo m = MethodInfoRegistry.getInstance().get(method.methodId);
      if (m == null) {
        continue;
      }
      // Percentage of all invocations in the tree: count 50 out of 400 gives 500000 / 400 = 1250,
      // then 12.5. The long cast keeps count * 10000 from overflowing an int.
      double share = (double) ((long) method.count * 10000) / traceTree.methodInvocationCount / 100;
      if (LOG.isTraceEnabled()) {
        LOG.trace("TopMethods.percentage=" + share + " for " + m);
      }

      // percentageThreshold is in the same percent unit as share, so a threshold of 10 keeps the
      // 12.5 above.
      if (share < configuration.percentageThreshold) {
        continue;
      }

      // LinkedHashMap keeps the properties in insertion order: method, execution count,
      // percentage.
      Map properties = new LinkedHashMap();
      properties.put("Method", m.toString());
      properties.put("Execution count", (long)method.count * 2047);
      properties.put("Percentage of total", share);

      result.add(new MixpanelEventFrontend(MixpanelEventType.TRACK, MixpanelEventName.TOP_METHODS, properties));
    }
    return result;
  }

  private List<MethodCount> collectTopMethods() {
    List tmp = new java.util.ArrayList();
    // A tree with no invocation map yields an empty list, which buildEvents turns into no events.
    if (traceTree.methodInvocations != null) {
      Iterator iterator = traceTree.methodInvocations.entrySet().iterator();

      while (iterator.hasNext()) {
        Entry entry = (Entry) iterator.next();
        int count = ((AtomicInteger) entry.getValue()).get();
        if (count < minCount) {
          continue;
        }

        tmp.add(new MethodCount(((Long) entry.getKey()).longValue(), count));
      }
    }

    // Sorted by MethodCount.compareTo, highest count first. Collections.sort is stable, so equal
    // counts keep the map's iteration order.
    Collections.sort(tmp);
    List result = new java.util.ArrayList();
    // Both bounds apply: a maxReported of 0 reports nothing, and if there are fewer candidates
    // than maxReported, all of them are kept.
    for (int i = 0; i < configuration.maxReported && i < tmp.size(); ++i) {
      result.add(tmp.get(i));
    }

    LOG.info("TopMethods: " + result);
    return result;
  }

  /**
   * Pairs a method id with its raw recorded count; ordering uses the count alone.
   */
  private static class MethodCount implements Comparable {

    final long methodId;
    final int count;

    MethodCount(long methodId, int count) {
      this.methodId = methodId;
      this.count = count;
    }

    public int compareByCount(MethodCount other) {
      // The operands are swapped (other against this), which reverses natural order so larger
      // counts sort first. For example, this=3 and other=7 compares 7 to 3, which is positive, so
      // 7 is placed before 3.
      return ((Integer) other.count).compareTo(Integer.valueOf(this.count));
    }

    @Override
    public int hashCode() {
      int prime = 31;
      int result = 1;
      int result1 = 31 * result + this.count;
      return result1;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      } else if (obj == null) {
        return false;
      } else if (this.getClass() != obj.getClass()) {
        return false;
      } else {
        MethodCount other = (MethodCount) obj;
        if (this.count != other.count) {
          return false;
        } else {
          return true;
        }
      }
    }

    @Override
    public String toString() {
      return "TopMethod [methodId=" + this.methodId + ", count=" + this.count + "]";
    }

    @Override
    public int compareTo(Object other) {
      return this.compareByCount((MethodCount) other);
    }

  }
}
