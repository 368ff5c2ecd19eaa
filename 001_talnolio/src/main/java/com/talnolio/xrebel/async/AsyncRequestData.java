/*
 * Request data for an async context: where it forked, where it was joined once that is known, the
 * spawning context's id, root method info, the last-activity time used for timeouts and a
 * timed-out flag. The flag decides whether its source info reports TIMED_OUT or COMPLETED.
 */
package com.talnolio.xrebel.async;

import com.talnolio.xhub.agent.bundled.protocol.mappings.EventMapping;
import com.talnolio.xhub.agent.bundled.protocol.summaries.EventSummary;
import com.talnolio.xrebel.sdk.RequestData;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.protocol.source.AsyncSourceInfo;
import com.talnolio.xrebel.sdk.protocol.source.SourceInfo;
import com.talnolio.xrebel.traces.RootMethodInfo;

import java.util.UUID;

public class AsyncRequestData extends RequestData {

	/**
	 * AsyncContext passes the spawning context's contextId here.
	 */
	private final UUID id;

	public final AsyncConnectionPoint startPoint;
	public final RootMethodInfo rootInfo;

	/**
	 * Not final, because AsyncForkService.joinAsync sets it when a later join matches.
	 */
	public AsyncConnectionPoint endPoint;
	/**
	 * Set by AsyncTimeoutService.register to the parent's end time, and the timeout is counted
	 * from it.
	 */
	public long lastActivity;
	/**
	 * Volatile because the timeout thread sets it while request threads read it.
	 */
	public volatile boolean timedOut = false;

	public AsyncRequestData(AsyncConnectionPoint startPoint, AsyncConnectionPoint endPoint, UUID id, RootMethodInfo rootInfo) {
		this.startPoint = startPoint;
		this.endPoint = endPoint;
		this.id = id;
		this.rootInfo = rootInfo;
	}

	/**
	 * Only the first call counts: the child is stamped when it stops (AsyncSinks.stopAsync), and
	 * finishing it later, once its parent ends, keeps that end.
	 */
	@Override
	public void finish(RequestContext context) {
		if (end == 0) {
			super.finish(context);
		}
	}

	@Override
	public SourceInfo toSourceInfo() {
		return new AsyncSourceInfo(id, timedOut ? AsyncSourceInfo.AsyncStatus.TIMED_OUT : AsyncSourceInfo.AsyncStatus.COMPLETED);
	}

	@Override
	public EventSummary getSummary(EventMapping mapping) {
		// No summary is produced for async data.
		return null;
	}
}
