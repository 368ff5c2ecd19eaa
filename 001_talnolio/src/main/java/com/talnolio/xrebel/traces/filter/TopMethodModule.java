/*
 * Decides for each trace whether to gather top-method statistics, and hands a sampled call trace
 * tree to a background executor, where a TopMethodsReporter turns it into analytics events.
 * submitTree does not check shouldSample itself, so the sampling decision rests with the caller.
 */
package com.talnolio.xrebel.traces.filter;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.MixpanelEventHandler;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.sdk.traces.CallTraceTree;
import com.talnolio.xrebel.traces.TracesConfiguration;

import java.util.Random;

@Singleton
public class TopMethodModule {

  private final XRebelExecutorService executor;
  private final MixpanelEventHandler eventSink;
  private final TracesConfiguration configuration;
  private Random random = new Random();

  @Inject
  public TopMethodModule(XRebelExecutorService executor, MixpanelEventHandler eventSink,
      TracesConfiguration conf) {
    this.executor = executor;
    this.eventSink = eventSink;
    this.configuration = conf;
  }

  public boolean shouldSample() {
    // nextFloat lies in [0,1), so with a samplingPercent of 5 the scaled value is below 5 for
    // about 5% of calls. A value of 0 never samples and 100 always does, and nothing is sampled
    // while countMethods is off.
    return configuration.countMethods && random.nextFloat() * 100 < configuration.samplingPercent;
  }

  public void submitTree(CallTraceTree aTraceTree) {
    executor.getExecutor().execute(new TopMethodsReporter(configuration, eventSink, aTraceTree));
  }

}
