package com.talnolio.xrebel.sdk.io.quartz;

import com.talnolio.xhub.agent.bundled.protocol.mappings.EventMapping;
import com.talnolio.xhub.agent.bundled.protocol.summaries.EventSummary;
import com.talnolio.xhub.agent.bundled.protocol.summaries.QuartzSummary;
import com.talnolio.xrebel.sdk.RequestData;
import com.talnolio.xrebel.sdk.protocol.source.QuartzInfo;
import com.talnolio.xrebel.sdk.protocol.source.SourceInfo;

/**
 * One run of a Quartz job, named by the job class.
 */
public class QuartzJobData extends RequestData {

  public final Class<?> jobClass;

  public QuartzJobData(Class<?> jobClass) {
    this.jobClass = jobClass;
  }

  @Override
  public SourceInfo toSourceInfo() {
    return new QuartzInfo();
  }

  @Override
  public EventSummary getSummary(EventMapping mapping) {
    return new QuartzSummary(jobClass.getName(), mapping);
  }
}
