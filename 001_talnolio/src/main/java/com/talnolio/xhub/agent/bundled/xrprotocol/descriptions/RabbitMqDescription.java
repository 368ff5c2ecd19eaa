/*
 * Describes a RabbitMQ message event tagged EventType.rabbitmq. It holds the consuming class and
 * method with the consumer tag, the exchange and routing key, the body as a string, and the
 * message properties and headers as name/value lists.
 */
package com.talnolio.xhub.agent.bundled.xrprotocol.descriptions;

import com.talnolio.xhub.agent.bundled.xrprotocol.EventType;
import com.talnolio.xhub.agent.bundled.xrprotocol.stack.ClassMethod;

import java.util.List;

public class RabbitMqDescription extends EventDescription {
	/**
	 * Inherits class and method from ClassMethod. Its private constructor implicitly calls
	 * ClassMethod's protected no-arg constructor, so both inherited fields stay null.
	 */
	public static class RabbitMqConsumer extends ClassMethod {
		public final String tag;

		@SuppressWarnings("unused")
		private RabbitMqConsumer() {
			this.tag = null;
		}

		public RabbitMqConsumer(String clazz, String method, String tag) {
			super(clazz, method);
			this.tag = tag;
		}
	}

	public final RabbitMqConsumer consumer;
	public final String exchange;
	public final String routingKey;
	public final String body;
	public final List<NameValuePair> properties;
	public final List<NameValuePair> headers;

	@SuppressWarnings("unused")
	private RabbitMqDescription() {
		super(null);
		this.consumer = null;
		this.exchange = null;
		this.routingKey = null;
		this.body = null;
		this.properties = null;
		this.headers = null;
	}

	/**
	 * Type is fixed to rabbitmq.
	 */
	public RabbitMqDescription(RabbitMqConsumer consumer, String exchange, String routingKey, String body, List<NameValuePair> properties, List<NameValuePair> headers) {
		super(EventType.rabbitmq);
		this.consumer = consumer;
		this.exchange = exchange;
		this.routingKey = routingKey;
		this.body = body;
		this.properties = properties;
		this.headers = headers;
	}
}
