/*
 * Redis event with a result count, passed on to CountableResultEventDescription together with
 * EventType.redis.
 */
package com.talnolio.xhub.agent.bundled.xrprotocol.descriptions;

import com.talnolio.xhub.agent.bundled.xrprotocol.EventType;

public class RedisDescription extends CountableResultEventDescription {
	/**
	 * Recursive: messages holds child Message objects, so one description can carry a tree of
	 * commands.
	 */
	public static class Message {
		public final String command;
		public final String[] parameters;
		public final Message[] messages;

		@SuppressWarnings("unused")
		private Message() {
			this.command = null;
			this.parameters = null;
			this.messages = null;
		}

		public Message(String command, String[] parameters, Message[] messages) {
			this.command = command;
			this.parameters = parameters;
			this.messages = messages;
		}
	}

	public final Message message;

	@SuppressWarnings("unused")
	private RedisDescription() {
		// Count 0 and a null type, used only for reflective creation.
		super(null, 0);
		this.message = null;
	}

	public RedisDescription(Message message, int count) {
		super(EventType.redis, count);
		this.message = message;
	}
}
