/*
 * Immutable event description for a Quartz job run, tagged with EventType.quartz. The job and its
 * trigger share one nested shape: name, key, class and name/value parameters. The private no-arg
 * constructors leave every field null (and the event type null) and serve reflective creation such
 * as Jackson's.
 */
package com.talnolio.xhub.agent.bundled.xrprotocol.descriptions;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonProperty;
import com.talnolio.xhub.agent.bundled.xrprotocol.EventType;

import java.util.List;

public class QuartzDescription extends EventDescription {
	public static class QuartzObject {
		public final String name;
		public final String key;
		/**
		 * Serialized under the JSON key "class", since class is a reserved word in Java.
		 */
		@JsonProperty("class")
		public final String clazz;
		public final List<NameValuePair> parameters;

		@SuppressWarnings("unused")
		private QuartzObject() {
			this.name = null;
			this.key = null;
			this.clazz = null;
			this.parameters = null;
		}

		public QuartzObject(String name, String key, String clazz, List<NameValuePair> parameters) {
			this.name = name;
			this.key = key;
			this.clazz = clazz;
			this.parameters = parameters;
		}
	}

	public final QuartzObject job;
	public final QuartzObject trigger;
	public final String schedulerName;
	public final String schedulerInstanceId;

	@SuppressWarnings("unused")
	private QuartzDescription() {
		super(null);
		this.job = null;
		this.trigger = null;
		this.schedulerName = null;
		this.schedulerInstanceId = null;
	}

	/**
	 * The event type is fixed to quartz here; callers cannot choose it.
	 */
	public QuartzDescription(QuartzObject job, QuartzObject trigger, String schedulerName, String schedulerInstanceId) {
		super(EventType.quartz);
		this.job = job;
		this.trigger = trigger;
		this.schedulerName = schedulerName;
		this.schedulerInstanceId = schedulerInstanceId;
	}
}
