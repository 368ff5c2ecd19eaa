/*
 * Summarizes a Quartz job by class alone. Without a mapping, its aggregation is the job class's
 * fixed "execute" method, normalized by LambdaAggregator and without an interface.
 */
package com.talnolio.xhub.agent.bundled.protocol.summaries;

import com.talnolio.xhub.agent.bundled.protocol.aggregation.Aggregation;
import com.talnolio.xhub.agent.bundled.protocol.mappings.EventMapping;
import com.talnolio.xhub.agent.bundled.xrprotocol.EventType;

public class QuartzSummary extends EventSummary {

  public final String jobClass;

  @SuppressWarnings("unused")
  private QuartzSummary() {
    super(null);
    this.jobClass = null;
  }

  public QuartzSummary(String jobClass, EventMapping mapping) {
    super(EventType.quartz, mapping);
    this.jobClass = jobClass;
  }

  public QuartzSummary(String jobClass) {
    // Leaves the mapping null, so toEntryPoint uses toAggregation below.
    this(jobClass, null);
  }

  @Override
  public Aggregation toAggregation() {
    // For example, job "a.J$1" yields class "a.J$λ" with method "execute".
    return LambdaAggregator.makeMethodAggregation(this.jobClass, "execute", null);
  }
}
