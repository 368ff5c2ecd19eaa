/*
 * Summarizes a scheduled task by class, method and interface. Unlike the message summaries, it
 * passes its interface to LambdaAggregator, which keeps it only for anonymous or lambda task
 * classes.
 */
package com.talnolio.xhub.agent.bundled.protocol.summaries;

import com.talnolio.xhub.agent.bundled.protocol.aggregation.Aggregation;
import com.talnolio.xhub.agent.bundled.protocol.mappings.EventMapping;
import com.talnolio.xhub.agent.bundled.xrprotocol.EventType;

public class ScheduledTaskSummary extends EventSummary {

  public final String taskClass;
  public final String taskMethod;
  public final String taskInterface;

  @SuppressWarnings("unused")
  private ScheduledTaskSummary() {
    super(null);
    this.taskClass = null;
    this.taskMethod = null;
    this.taskInterface = null;
  }

  public ScheduledTaskSummary(String taskClass, String taskMethod, String taskInterface, EventMapping mapping) {
    // EventType.scheduler must match the "scheduler" subtype name registered on EventSummary.
    super(EventType.scheduler, mapping);
    this.taskClass = taskClass;
    this.taskMethod = taskMethod;
    this.taskInterface = taskInterface;
  }

  public ScheduledTaskSummary(String taskClass, String taskMethod, String taskInterface) {
    // Leaves the mapping null, so toEntryPoint falls back to toAggregation.
    this(taskClass, taskMethod, taskInterface, null);
  }

  @Override
  public Aggregation toAggregation() {
    // For example, "a.T$1" with interface "java.lang.Runnable" keeps that interface under class
    // "a.T$λ", while the named class "a.T" gets a null interface.
    return LambdaAggregator.makeMethodAggregation(taskClass, taskMethod, taskInterface);
  }

}
