/*
 * Scheduled task event tagged EventType.scheduler: the task method, its schedule mode, initial
 * delay and period.
 */
package com.talnolio.xhub.agent.bundled.xrprotocol.descriptions;

import com.talnolio.xhub.agent.bundled.xrprotocol.EventType;
import com.talnolio.xhub.agent.bundled.xrprotocol.stack.EndpointMethod;

public class ScheduledTaskDescription extends EventDescription {
	/**
	 * fixedDelay, fixedRate and oneTime are the only modes a description can carry.
	 */
	public enum ScheduleType {
		fixedDelay,
		fixedRate,
		oneTime,
	}

	public final EndpointMethod task;
	public final ScheduleType scheduleType;
	public final long period;
	public final long initialDelay;

	@SuppressWarnings("unused")
	private ScheduledTaskDescription() {
		super(null);
		this.task = null;
		this.scheduleType = null;
		this.period = 0;
		this.initialDelay = 0;
	}

	/**
	 * Argument order is initialDelay then period, the reverse of the field declarations, so
	 * callers must pass the delay first.
	 */
	public ScheduledTaskDescription(EndpointMethod task, ScheduleType scheduleType, long initialDelay, long period) {
		super(EventType.scheduler);
		this.task = task;
		this.scheduleType = scheduleType;
		this.initialDelay = initialDelay;
		this.period = period;
	}
}
