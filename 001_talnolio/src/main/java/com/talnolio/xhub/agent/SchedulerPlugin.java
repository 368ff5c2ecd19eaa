/*
 * Plugin module for the scheduler type: binds FutureTaskCoreModule as its core module and binds
 * SchedulerContext.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.modules.PluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sdk.scheduler.SchedulerContext;

public class SchedulerPlugin extends PluginModule {

	public SchedulerPlugin() {
		super(XRebelPluginType.SCHEDULER);
	}

	@Override
	protected void configure() {
		bindToCoreModule(FutureTaskCoreModule.class);
		bind(SchedulerContext.class);
	}

}
