/*
 * Marks a fork or join point in a trace, linking it to an event by UUID and naming a class,
 * serialized under "class".
 */
package com.talnolio.xhub.agent.bundled.xrprotocol.stack;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

public class AsyncPoint {
	public enum AsyncPointType {
		fork,
		join
	}

	public final AsyncPointType type;
	public final UUID eventId;
	@JsonProperty("class")
	public final String clazz;

	@SuppressWarnings("unused")
	private AsyncPoint() {
		type = null;
		eventId = null;
		clazz = null;
	}

	public AsyncPoint(AsyncPointType type, UUID eventId, String clazz) {
		this.type = type;
		this.eventId = eventId;
		this.clazz = clazz;
	}
}
