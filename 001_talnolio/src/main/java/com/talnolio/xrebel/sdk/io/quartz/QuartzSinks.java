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
import com.talnolio.xrebel.traces.RootMethodInfo;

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
  public static RequestContext start(Object jobExecutionContext) {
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
        return new RequestContext(new QuartzJobData(jobClass), ContextType.QUARTZ, new EntryPointClassAppSourceInfo(jobClass));
      }
    };

    RequestContext context = CurrentSinks.start(ContextType.QUARTZ, contextDetails, contextFilter);
    if (context != null) {
      contextListeners.onContextStarted(context, new RootMethodInfo(jobClass.getName() + ".execute", ""));
    }
    return context;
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
