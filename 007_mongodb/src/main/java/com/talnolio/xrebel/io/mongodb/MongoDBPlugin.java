/*
 * Hooks into the MongoDB module when it initializes and registers a shell-mode extended JSON
 * serializer for the parent of this plugin's own class loader, logging the target loader before
 * and after registration.
 */
package com.talnolio.xrebel.io.mongodb;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.io.mongodb.shellmode.ShellModeJSONSerializer;
import com.talnolio.xrebel.sdk.io.mongodb.MongoDBModule;
import com.talnolio.xrebel.sdk.modules.DependentModule;

public class MongoDBPlugin implements DependentModule<MongoDBModule> {

    private static final Logger log = LoggerFactory.getLogger("MongoDB");

    @Override
    public void initialize(final MongoDBModule coreModule) {
        // Register with the parent loader, where the application's driver classes live
        ClassLoader cl = getClass().getClassLoader().getParent();
        log.info("Initializing MongoDB Plug-in in " + cl);

        // The serializer is registered against that specific loader, so it applies to classes
        // loaded there rather than to the plugin's own loader.
        coreModule.addSerializer(cl, new ShellModeJSONSerializer());
        log.info("Set up MongoDB Extended JSON Shell Mode Serializer in " + cl);
    }
}
