/*
 * Plugin module for the RMI type: binds RmiCoreModule as its core module, plus the query builder
 * and collector classes.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.modules.PluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.rmi.sdk.IOQueryBuilder;
import com.talnolio.xrebel.rmi.sdk.RMICollector;

public class RmiPlugin extends PluginModule {

	public RmiPlugin() {
		super(XRebelPluginType.RMI);
	}

	@Override
	protected void configure() {
		bindToCoreModule(RmiCoreModule.class);
		bind(IOQueryBuilder.class);
		bind(RMICollector.class);
	}

}
