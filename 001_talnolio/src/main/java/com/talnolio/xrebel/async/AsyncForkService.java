package com.talnolio.xrebel.async;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.async.sdk.FuturesRegistry;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.traces.TraceContext;
import com.talnolio.xrebel.traces.SingleTraceCollector;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Future;

/**
 * Links async forks and joins in the trace tree. Async contexts and pending join points are
 * matched by a key, which is the current future or else the current thread.
 */
@Singleton
public class AsyncForkService {
	
	private final RebelConfiguration configuration;	
	/**
	 * Weak keys, so finished threads and futures do not keep entries. contextsByKey is guarded by
	 * locking on itself; pointsByKey is a synchronized map.
	 */
	private final Map<Object, AsyncContext> contextsByKey = new WeakHashMap<>();
	private final Map<Object, AsyncConnectionPoint> pointsByKey = Collections.synchronizedMap(new WeakHashMap<>());

	@Inject
	public AsyncForkService(RebelConfiguration configuration) {
		this.configuration = configuration;
	}
	
	/*
	 * Creates a connection point with the given label and adds it to the trace
	 * linking collection of the parent context.
	 * 
	 * In case the parent context should not be branched then no connection point is created.
	 */
	public AsyncConnectionPoint createConnectionPoint(String label) {
		RequestContext parentContext = CurrentSinks.getPrimaryContext();

		// No point is created when forking is not allowed or the parent has no trace collector.
		if (!canFork(parentContext) || !parentContext.hasCollector(TraceContext.class)) {
			return null;
		}

		AsyncConnectionPoint startPoint = new AsyncConnectionPoint(parentContext, label);
		getTraceContext(parentContext).traceTree.linkAsyncFork(startPoint);

		return startPoint;
	}
	
	private TraceContext getTraceContext(RequestContext context) {
		return ((SingleTraceCollector)context.getCollectorOrEmpty(TraceContext.class)).context;
	}

	/** Keeps a reference to this context by the key of the current thread/future. */
	public void registerContext(AsyncContext context) {
		synchronized (contextsByKey) {
			contextsByKey.put(currentKey(), context);
		}
	}
	
	/**
	 * registerContext and takeConnectionPoint only meet when both run under the same future, or on
	 * the same thread when there is none.
	 */
	private Object currentKey() {
		Future<?> future = FuturesRegistry.get();
		return future != null ? future : Thread.currentThread();
	}

	/**
	 * Looks for a context by the given sync key and if it cannot be found then
	 * keeps the join point by the key to be linked by a later context.
	 */
	public void joinAsync(final Object key) {
		RequestContext context = CurrentSinks.getPrimaryContext();

		if (context == null || !context.hasCollector(TraceContext.class)) {
			return;
		}

		AsyncContext parent = null;
		// The checks and setting joinHandled happen under one lock, so only one caller claims a
		// given context's join. It is skipped if already joined, under another root, an
		// ancestor of the joining context, or stopped and joined from outside its parent.
		synchronized (contextsByKey) {
			parent = contextsByKey.get(key);
			
			if (parent != null) {
				if (parent.joinHandled) return;
				if (!parent.rootContext.equals(context.rootContext)) return;
				if (isAncestor(parent, context)) return;
				if (parent.isStopped() && !context.equals(parent.parentContext)) return;
				parent.joinHandled = true;
			}
		}
		
		AsyncConnectionPoint joinPoint = new AsyncConnectionPoint(context, key.getClass().getName());
		getTraceContext(context).traceTree.linkAsyncJoin(joinPoint);

		// No context yet: the join point waits under the key until a later context takes it
		// through takeConnectionPoint.
		if (parent == null) {
			pointsByKey.put(key, joinPoint);
		} else {
			joinPoint.joined = true;
			parent.getAsyncData().endPoint = joinPoint;
			reparentContext(parent, context);
		}
	}

	/**
	 * No-op when the parent is unchanged. Otherwise the old parent drops the context from
	 * asyncContexts and keeps it in movedAsyncContexts.
	 */
	public void reparentContext(AsyncContext asyncContext, RequestContext parent) {
		RequestContext previousParent = asyncContext.parentContext;
		if (!parent.equals(previousParent)) {
			asyncContext.parentContext = parent;
			parent.asyncContexts.add(asyncContext);
			if (previousParent != null) {
				previousParent.asyncContexts.remove(asyncContext);
				previousParent.movedAsyncContexts.add(asyncContext);
			}
		}
	}

	/**
	 * nestedDepth may equal asyncMaxNestedDepth, but childCount must be strictly below the limit.
	 * With asyncMaxChildCount 100, forking is allowed while the root counts 0 to 99.
	 */
	private boolean canFork(RequestContext context) {
	  return context != null &&
			  configuration != null &&
	          context.contextType.supportsAsyncFork() &&
	          context.nestedDepth <= configuration.asyncMaxNestedDepth &&
	          context.rootContext.childCount.get() < configuration.asyncMaxChildCount;
	}
	
	/**
	 * Walks the parentContext chain starting at context itself, so a context counts as its own
	 * ancestor.
	 */
	private boolean isAncestor(RequestContext ancestor, RequestContext context) {
		RequestContext current = context;
		while (current != null) {
			if (current.equals(ancestor))
				return true;
			current = current.parentContext;
		}
		return false;
	}

	/**
	 * Removes and returns the connection point kept for the current thread/future.
	 */
	public AsyncConnectionPoint takeConnectionPoint() {
		return pointsByKey.remove(currentKey());
	}
	
}
