/*
 * Request data for one Quartz job run: the job class names its summary, and the Quartz details
 * become its source info.
 */
package com.talnolio.xrebel.sdk.io.quartz;

import com.talnolio.xhub.agent.bundled.protocol.mappings.EventMapping;
import com.talnolio.xhub.agent.bundled.protocol.summaries.EventSummary;
import com.talnolio.xhub.agent.bundled.protocol.summaries.QuartzSummary;
import com.talnolio.xrebel.sdk.RequestData;
import com.talnolio.xrebel.sdk.protocol.source.QuartzInfo;
import com.talnolio.xrebel.sdk.protocol.source.SourceInfo;

/**
 * One run of a Quartz job, named by the job class, with its job, trigger and scheduler.
 */
public class QuartzJobData extends RequestData {

  public final Class<?> jobClass;
  public final QuartzInfo info;

  public QuartzJobData(Class<?> jobClass, QuartzInfo info) {
    this.jobClass = jobClass;
    this.info = info;
  }

  @Override
  public SourceInfo toSourceInfo() {
    return info;
  }

  @Override
  public EventSummary getSummary(EventMapping mapping) {
    // Only the job class's fully qualified name goes into the summary; the job, trigger and
    // scheduler stay in the source info.
    return new QuartzSummary(jobClass.getName(), mapping);
  }
}
