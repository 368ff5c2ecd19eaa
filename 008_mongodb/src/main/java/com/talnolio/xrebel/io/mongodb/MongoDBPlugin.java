/*
 * Registers a shell-mode JSON serializer with the MongoDB core module for the parent of this
 * plug-in's class loader, logging before and after.
 */
package com.talnolio.xrebel.io.mongodb;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.io.mongodb.shellmode.ShellModeJSONSerializer;
import com.talnolio.xrebel.modules.sdk.DependentModule;
import com.talnolio.xrebel.sdk.io.mongodb.MongoDBModule;

public class MongoDBPlugin implements DependentModule<MongoDBModule> {

	private static final Logger log = LoggerFactory.getLogger("MongoDB");

	@Override
	public void initialize(MongoDBModule coreModule) {
		// Registration targets the parent loader, not the plug-in's own; getParent() returns null
		// when that parent is the bootstrap loader.
		ClassLoader cl = getClass().getClassLoader().getParent();

		log.info("Initializing MongoDB Plug-in in " + cl);
		coreModule.addSerializer(cl, new ShellModeJSONSerializer());
		log.info("Set up MongoDB Extended JSON Shell Mode Serializer in " + cl);
	}
}
