package com.talnolio.xrebel.async;

import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.util.UUIDProvider;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * Represents a connection point for an asynchronous request. Connection points can be in the start or end position
 * and are referred by {@link AsyncRequestData}.
 */
public class AsyncConnectionPoint {
	
	/**
	 * Each point gets its own generated id.
	 */
	public final UUID id = UUIDProvider.generate();

	/** Label of the connection point. */
	public final String label;
	
	/** Original request context it belongs to. */
	public final WeakReference<RequestContext> contextRef;

	/** Whether the connection point has been previously matched. */
	public volatile boolean joined;

	public AsyncConnectionPoint(RequestContext context, String label) {
		this.label = label;
		// Weak reference, so a connection point does not keep its request context reachable.
		this.contextRef = new WeakReference<>(context);
	}
}
