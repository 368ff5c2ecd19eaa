package com.talnolio.xrebel.sdk.io.quartz;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Supplier;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.sdk.appsourceinfo.EntryPointClassAppSourceInfo;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.RequestContextFilter;
import com.talnolio.xrebel.sdk.collectors.RequestContextListeners;
import com.talnolio.xrebel.sdk.io.quartz.common.model.XrScheduler;
import com.talnolio.xrebel.sdk.io.quartz.q2.model.XrJobDetailQ2;
import com.talnolio.xrebel.sdk.io.quartz.q2.model.XrJobExecutionContextQ2;
import com.talnolio.xrebel.sdk.io.quartz.q2.model.XrTriggerQ2;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.protocol.source.QuartzInfo;
import com.talnolio.xrebel.traces.RootMethodInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Opens a request context around each Quartz job run (Job.execute called from JobRunShell.run).
 * The collaborators are static so the instrumented code can call the static start and stop; they
 * are set when the injector builds the instance.
 */
@Singleton
public class QuartzSinks {
  private static final Logger log = LoggerFactory.getLogger("Quartz");

  private static RequestFinisher requestFinisher;
  private static RequestContextListeners contextListeners;
  private static RequestContextFilter contextFilter;

  @Inject
  public QuartzSinks(RequestFinisher finisher, RequestContextListeners listeners, RequestContextFilter filter) {
    QuartzSinks.requestFinisher = finisher;
    QuartzSinks.contextListeners = listeners;
    QuartzSinks.contextFilter = filter;
  }

  /**
   * jobExecutionContext is the org.quartz.JobExecutionContext the job runs with; the context is
   * named by its job instance's class.
   */
  public static RequestContext start(final Object jobExecutionContext) {
    if (requestFinisher == null) return null; // not initialized yet

    final Class<?> jobClass;
    try {
      jobClass = jobExecutionContext.getClass().getMethod("getJobInstance").invoke(jobExecutionContext).getClass();
    } catch (Exception e) {
      log.debug("Failed to get the Quartz job: {}", e.toString());
      return null;
    }

    Supplier<RequestContext> contextDetails = new Supplier<RequestContext>() {
      @Override
      public RequestContext get() {
        return new RequestContext(new QuartzJobData(jobClass, describe(jobExecutionContext, jobClass)), ContextType.QUARTZ,
            new EntryPointClassAppSourceInfo(jobClass));
      }
    };

    RequestContext context = CurrentSinks.start(ContextType.QUARTZ, contextDetails, contextFilter);
    if (context != null) {
      contextListeners.onContextStarted(context, new RootMethodInfo(jobClass.getName() + ".execute", ""));
    }
    return context;
  }

  /**
   * The job, trigger and scheduler of the run where the context has the Quartz 2 accessors
   * (QuartzJobExecutionContextInterfaceAdder); otherwise only the job class.
   */
  private static QuartzInfo describe(Object jobExecutionContext, Class<?> jobClass) {
    if (!(jobExecutionContext instanceof XrJobExecutionContextQ2)) {
      return new QuartzInfo(null, null, jobClass.getName(), null, null, null, null, null, null, null);
    }
    XrJobExecutionContextQ2 context = (XrJobExecutionContextQ2) jobExecutionContext;
    XrJobDetailQ2 job = context.__getXrJobDetail();
    XrTriggerQ2 trigger = context.__getXrTrigger();
    // a scheduler that is not a StdScheduler (a remote one) has no accessors
    Object scheduler = context.__getXrScheduler();
    XrScheduler named = scheduler instanceof XrScheduler ? (XrScheduler) scheduler : null;
    return new QuartzInfo(job.__getXrName(), job.__getXrKey(), jobClass.getName(), pairs(job.__getXrJobDataMap()),
        trigger.__getXrName(), trigger.__getXrKey(), trigger.getClass().getName(), pairs(trigger.__getXrJobDataMap()),
        named != null ? named.__getXrSchedulerName() : null, named != null ? named.__getXrSchedulerInstanceId() : null);
  }

  private static List<Pair> pairs(Map<?, ?> map) {
    List<Pair> pairs = new ArrayList<Pair>();
    if (map != null) {
      for (Map.Entry<?, ?> entry : map.entrySet()) {
        pairs.add(new Pair(String.valueOf(entry.getKey()), String.valueOf(entry.getValue())));
      }
    }
    return pairs;
  }

  /**
   * A null context is a no-op; listeners are told first, then the request is finished, then the
   * sink is released.
   */
  public static void stop(RequestContext context) {
    if (context != null) {
      try {
        contextListeners.onContextStopped(context);
        requestFinisher.finish(context);
      } finally {
        CurrentSinks.stop(context);
      }
    }
  }
}
