/*
 * A request context of type ASYNC whose request data records the start and end connection points,
 * the id of the context that spawned it and root method info. Construction links it into the
 * context tree, updates the root's child and active-async counts and marks both points as joined.
 * timeout ends its trace if it has one, stops it, flags its data as timed out and drops it from
 * the active contexts.
 */
package com.talnolio.xrebel.async;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.traces.TraceContext;
import com.talnolio.xrebel.traces.RootMethodInfo;
import com.talnolio.xrebel.traces.SingleTraceCollector;

/**
 * An async request context extends a normal request context to add handling for joins and timeouts.
 */
public class AsyncContext extends RequestContext {

	private static Logger log = LoggerFactory.getLogger("Async");

	public boolean joinHandled;

	public AsyncContext(RequestContext initContext, RequestContext parent, AsyncConnectionPoint startPoint, AsyncConnectionPoint endPoint, RootMethodInfo rootInfo) {
		super(new AsyncRequestData(startPoint, endPoint, initContext.contextId, rootInfo), ContextType.ASYNC, parent);

		// The child inherits the parent's remote parent info.
		this.remoteParentInfo = parent.remoteParentInfo;

		parent.asyncContexts.add(this);

		// When the spawning context differs from the parent, the spawning context also lists this
		// child in movedAsyncContexts.
		if (!initContext.equals(parent)) {
			initContext.movedAsyncContexts.add(this);
		}

		// These counts sit on the shared root context; AsyncForkService.canFork compares
		// childCount against asyncMaxChildCount.
		this.rootContext.childCount.incrementAndGet();
		this.rootContext.activeAsyncContextCount.incrementAndGet();
		
		// A context built with an end point already has its join, so AsyncForkService.joinAsync
		// skips it.
		this.joinHandled = endPoint != null;
		
		startPoint.joined = true;
		if (endPoint != null)
			endPoint.joined = true;
	}

	public boolean isTimedOut() {
		return getAsyncData().timedOut;
	}

	public AsyncRequestData getAsyncData() {
		return (AsyncRequestData)requestData;
	}

	public void timeout() {
		log.debug("ASYNC #{} timed out", this.contextId);
		
		// The trace is ended before stop, and the timed-out flag is set only after both.
		if (this.hasCollector(TraceContext.class)) {
			SingleTraceCollector collector = (SingleTraceCollector)getCollectorOrEmpty(TraceContext.class);
			collector.context.end();
		}
		
		stop();
		
		this.getAsyncData().timedOut = true;
		
		CurrentSinks.removeFromActiveContexts(this.contextId);
	}
}
