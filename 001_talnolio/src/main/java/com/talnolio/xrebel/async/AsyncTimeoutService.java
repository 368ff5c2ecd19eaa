/*
 * Keeps a list of async contexts waiting after their parent's end. A daemon thread started in
 * postInit checks that list every 100 ms and times out each context whose last activity is at
 * least the configured timeout old. register stamps a context's last activity with its parent's
 * end time and adds it, and unregister removes it. Timing out stops the context, moves its IO
 * queries, throwables and a filtered copy of its trace into a fresh OTHER context that is then
 * finished, and discards its remote events and reserved markers; timeOut then also finishes the
 * original, while finishContext does not.
 */
package com.talnolio.xrebel.async;

import com.talnolio.xhub.agent.ReservedMarker;
import com.talnolio.xhub.agent.bundled.com.google.common.collect.Lists;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.async.sdk.AsyncSinks;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.modules.PostInitCoreModule;
import com.talnolio.xrebel.remote.EmptyRemoteTraces;
import com.talnolio.xrebel.sdk.NoContextData;
import com.talnolio.xrebel.sdk.collectors.Collector;
import com.talnolio.xrebel.sdk.collectors.LazyInitializeCollector;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.RemoteEvent;
import com.talnolio.xrebel.sdk.io.ThrowableData;
import com.talnolio.xrebel.sdk.traces.TraceContext;
import com.talnolio.xrebel.sdk.traces.TraceLog;
import com.talnolio.xrebel.traces.SingleTraceCollector;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Times out async contexts that have not finished within the configured time after their parent ended.
 */
@Singleton
public class AsyncTimeoutService implements PostInitCoreModule {

	private static final Logger log = LoggerFactory.getLogger("Async");

	/**
	 * A synchronized list, but iteration still needs the explicit lock the loop takes, because
	 * per-call locking does not cover an iterator.
	 */
	private final List<AsyncContext> pendingContexts = Collections.synchronizedList(Lists.<AsyncContext> newArrayList());
	private final long timeoutMillis;

	private final TraceLog traceLog;

	@Inject
	public AsyncTimeoutService(RebelConfiguration configuration, TraceLog traceLog) {
		this.timeoutMillis = configuration.asyncTimeoutMillis;
		this.traceLog = traceLog;
	}

	@Override
	public void postInit() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				runTimeoutLoop();
			}
		});

		t.setDaemon(true);
		t.start();
	}

	private void runTimeoutLoop() {
		// Runs for the life of the JVM; an exception in one pass is logged and the loop carries
		// on.
		while (true) {
			try {
				// Holding the list's lock blocks register and unregister for the whole pass.
				synchronized (pendingContexts) {
					long time = System.currentTimeMillis();

					Iterator<AsyncContext> iterator = pendingContexts.iterator();
					while (iterator.hasNext()) {
						AsyncContext context = iterator.next();

						// Contexts already timed out elsewhere are only dropped, not timed out a
						// second time.
						if (context.isTimedOut()) {
							iterator.remove();
							continue;
						}

						if (isExpired(time, context)) {
							timeOut(context);
							iterator.remove();
						}
					}
				}
				// The sleep is outside the lock, so callers can register between passes.
				Thread.sleep(100);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	private boolean isExpired(long time, AsyncContext context) {
		// Example: the parent ended at 10,000 ms with a 5,000 ms timeout; a pass at 14,999 keeps
		// the context, and a pass at 15,000 times it out.
		return time - context.getAsyncData().lastActivity >= timeoutMillis;
	}

	public void unregister(AsyncContext context) {
		pendingContexts.remove(context);
	}

	public void register(AsyncContext context) {
		// A context without a parent has no end time to count from and is never tracked.
		if (context.parentContext == null) {
			return;
		}

		// If the parent's end is still 0, the difference is the whole epoch time, so the next pass
		// expires the context unless timeoutMillis is larger than that.
		context.getAsyncData().lastActivity = context.parentContext.requestData.end;
		pendingContexts.add(context);
	}

	/**
	 * Times out the context, moves its collected data into a new context and finishes both.
	 */
	public void timeOut(AsyncContext context) {
		// timeout must run first, so the trace is ended and the context stopped before its
		// collectors are moved.
		context.timeout();

		finishRequestContext(context);
		// Only this path also finishes the original context, after the fresh one.
		AsyncSinks.finishContext(context);
	}

	/**
	 * Times out the context and moves its collected data into a new context, which is finished.
	 */
	public void finishContext(AsyncContext context) {
		context.timeout();

		finishRequestContext(context);
	}

	private <T> void finishRequestContext(RequestContext context) {
		// A fresh OTHER context named after the current thread receives the moved data and is
		// reported separately from the timed-out context.
		final RequestContext temp = new RequestContext(new NoContextData(Thread.currentThread().getName()), ContextType.OTHER);

		moveCollector(context, temp, IOQuery.class);
		moveCollector(context, temp, ThrowableData.class);

		// Remote events and reserved markers are discarded rather than moved.
		clearCollector(context.getCollectorOrEmpty(RemoteEvent.class));
		clearCollector(context.getCollectorOrEmpty(ReservedMarker.class));

		moveTraceContext(context, temp);

		AsyncSinks.finishContext(temp);
	}

	private void moveTraceContext(RequestContext context, final RequestContext temp) {
		if (!context.hasCollector(TraceContext.class))
			return;

		final SingleTraceCollector traceCollector = (SingleTraceCollector)context.getCollectorOrEmpty(TraceContext.class);

		traceLog.stopTraceImpl(traceCollector.context);

		// The copy is made lazily, when the fresh context first asks for its trace collector, and
		// it is filtered against an empty remote-traces set.
		temp.getCollector(TraceContext.class, new LazyInitializeCollector<>(new Callable<Collector<TraceContext>>() {
			@Override
			public Collector<TraceContext> call() {
				final TraceContext tree = traceCollector.context.createCopy();
				traceLog.filterContext(tree, new EmptyRemoteTraces());
				return new SingleTraceCollector(tree);
			}
		}));

		traceCollector.context.invalidate();
	}

	@SuppressWarnings("unchecked")
	private <T> void moveCollector(RequestContext from, RequestContext to, Class<T> clazz) {
		Collector<T> collector = from.getCollectorOrEmpty(clazz);
		// Empty collectors are skipped, so getCollectorOrDefault is never called for them on the
		// target.
		if (collector.count() == 0)
			return;

		Collector<T> rootCollector = to.getCollectorOrDefault(clazz);
		for (T event : collector.getAll()) {
			rootCollector.add(event);
		}

		// The source is emptied after copying, so its events are not reported in both contexts.
		clearCollector(collector);
	}

	@SuppressWarnings("rawtypes")
	private void clearCollector(Collector c) {
		// Only collectors that expose their raw collection can be cleared; the others are left as
		// they are.
		if (c instanceof Collector.RawCollector) {
			((Collector.RawCollector)c).getRawCollection().clear();
		}
	}

}
