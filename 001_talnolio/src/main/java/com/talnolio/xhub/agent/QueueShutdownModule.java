/*
 * After core modules are initialised, starts the worker threads of every injected QueueConfig in
 * ascending priority order. It then registers a QUEUES-phase shutdown hook that stops each queue
 * and waits for its workers, in that same order. The WorkerHandle list is filled in postInit and
 * is captured by the hook.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.collect.Lists;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.modules.PostInitCoreModule;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@Singleton
public class QueueShutdownModule implements PostInitCoreModule {
    private final static Logger logger = LoggerFactory.getLogger("Queue");

    /**
     * Injected set, so iteration order is unspecified until it is sorted in postInit.
     */
    private final Set<QueueConfig<?>> queues;
    private final ShutdownManager shutdownManager;

    @Inject
    public QueueShutdownModule(Set<QueueConfig<?>> queues, ShutdownManager shutdownManager) {
        this.queues = queues;
        this.shutdownManager = shutdownManager;
    }

    @Override
    public void postInit() {
        // start all queues, in ascending order of priority number
        List<QueueConfig<?>> sortedQueues = Lists.newArrayList(queues);
        // Sorting a copy leaves the injected set untouched. Priorities 2, 0, 1 start as 0, 1, 2.
        Collections.sort(sortedQueues, QueuePriorityComparator.getInstance());
        List<QueueConfig.WorkerHandle> workerHandles = Lists.newArrayListWithCapacity(sortedQueues.size());
        for (QueueConfig<?> queue : sortedQueues) {
            // Each startWorkers call creates threadCount daemon threads whose latch is held in the
            // returned handle.
            workerHandles.add(queue.startWorkers());
        }

        // The hook runs in the QUEUES phase, after ASYNC_WAITING, HIT_SAMPLING and RUN_END_METRICS
        // hooks and before LOGGING hooks.
        shutdownManager.register(new ShutdownHook() {
            @Override
            public ShutdownPhase getPhase() {
                return ShutdownPhase.QUEUES;
            }

            @Override
            public void execute() {
                logger.info("QRebel queueing system is shutting down");
                // Queues are stopped one at a time, so shutdown can take up to the sum of all
                // queue timeouts, for example 5000 + 2000 = 7000 ms.
                for (QueueConfig.WorkerHandle handle : workerHandles) {
                    handle.queue.stop();
                    try {
                        // The await result is ignored: after a timeout the next queue is stopped,
                        // and the remaining workers, being daemon threads, do not hold the JVM
                        // open.
                        handle.doneLatch.await(handle.timeoutMillis, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        logger.error("Interrupted while waiting for deliveries to finish.", e);
                        // With the flag restored, each later await throws at once, so the
                        // remaining queues are stopped without waiting.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        });
    }
}
