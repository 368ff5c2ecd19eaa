/*
 * Collects shutdown hooks in a phase-ordered queue and, in postInit, registers a JVM shutdown
 * thread that drains them.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.modules.PostInitCoreModule;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

@Singleton
public class ShutdownManager implements PostInitCoreModule {
    final static Logger logger = LoggerFactory.getLogger("Shutdown");

    /**
     * Package-visible so that ShutdownDrainTask can poll it directly.
     */
    final BlockingQueue<ShutdownHook> hooks;

    public ShutdownManager() {
        // The initial capacity 1 is only a starting size; PriorityBlockingQueue grows without
        // bound.
        this.hooks = new PriorityBlockingQueue<ShutdownHook>(1, ShutdownHookComparator.getInstance());
    }

    public void register(ShutdownHook hook) {
        // offer never blocks or rejects here because the queue is unbounded.
        hooks.offer(hook);
    }

    @Override
    public void postInit() {
        // Registration of the JVM shutdown thread goes through Privileged.runAction.
        Privileged.runAction(ShutdownManagerStarter.forManager(this));
    }
}
