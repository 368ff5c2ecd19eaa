/*
 * Opens and closes a profiling request context around a scheduled task run, through static methods
 * that need no injected instance. The injected constructor stores its collaborators in static
 * fields, so start returns null until that constructor has run. stop must then receive whatever
 * start returned, null included. Task data is built through a Supplier that is passed to
 * CurrentSinks along with the filter.
 */
package com.talnolio.xrebel.sdk.scheduler;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Supplier;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.ScheduledTaskData;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.sdk.appsourceinfo.EntryPointClassAppSourceInfo;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.RequestContextFilter;
import com.talnolio.xrebel.sdk.collectors.RequestContextListeners;
import com.talnolio.xrebel.traces.RootMethodInfo;
import com.talnolio.xrebel.util.filters.ClassNameFilter;

@Singleton
public class SchedulerContext {
    /**
     * Static, and overwritten by each construction; a null finisher is what start checks to tell
     * that injection has not happened yet.
     */
    private static RequestFinisher requestFinisher;
    private static RequestContextListeners contextListeners;
    private static RequestContextFilter contextFilter;

    @Inject
    public SchedulerContext(RequestFinisher finisher, RequestContextListeners contextListeners, RequestContextFilter contextFilter) {
    	SchedulerContext.requestFinisher = finisher;
    	SchedulerContext.contextListeners = contextListeners;
    	SchedulerContext.contextFilter = contextFilter;
    }

    public static RequestContext start(final XrScheduledFutureTask future) {
        if (requestFinisher == null) return null; // not initialized yet

        // The class of the object returned by __xr__unwrap is used for the blacklist check, the
        // task data and the source info.
        final Class<?> taskClass = future.__xr__unwrap().getClass();

        if (ClassNameFilter.ztInternalBlacklist.matches(taskClass.getName())) return null; // ignore ZT Internal scheduled tasks

        Supplier<RequestContext> contextDetails = new Supplier<RequestContext>() {
			@Override
			public RequestContext get() {
				return new RequestContext(new ScheduledTaskData(future.__xr__getInitialDelay(), future.__xr__getPeriod(), taskClass),
														ContextType.SCHEDULER, new EntryPointClassAppSourceInfo(taskClass));
			}
		};

        // Only a non-null context reaches the listeners, and its root method is always the fixed
        // executor run method, whatever the task class is.
        RequestContext context =  CurrentSinks.start(ContextType.SCHEDULER, contextDetails, contextFilter);
        if (context != null)
            contextListeners.onContextStarted(context, new RootMethodInfo("java.util.concurrent.ScheduledThreadPoolExecutor$ScheduledFutureTask.run",""));
        return context;
    }

    /**
     * Listeners are told first, then the request is finished, then the sink is released, in that
     * order. With no try block, an exception from a listener or the finisher propagates before
     * CurrentSinks.stop is reached.
     */
    public static void stop(RequestContext context) {
        if (context != null) {
            contextListeners.onContextStopped(context);
            requestFinisher.finish(context);
            CurrentSinks.stop(context);
        }
    }
}
