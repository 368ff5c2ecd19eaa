package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Provider;
import java.util.function.Consumer;

import java.util.concurrent.CountDownLatch;

public class QueueConfig<T> {
    public final int threadCount;
    public final long shutdownTimeoutMillis;
    public final String threadNamePrefix;
    public final int priority;

    private final Provider<? extends Consumer<T>> consumerProvider;
    public final EventQueue<T> queue;

    /**
     * Specifies a wanted queue and its worker threads.
     *
     * @param threadCount           Number of worker threads.
     * @param shutdownTimeoutMillis How long shutdown waits for the worker threads to finish.
     * @param threadNamePrefix      Name prefix for worker threads of this queue.
     * @param priority              Queues are started and stopped in ascending order of this value.
     * @param consumerProvider      Each worker thread gets its own Consumer from this provider.
     * @param queue                 A wanted queue without worker threads attached, they will be run during module startup
     *                              (see {@link #startWorkers()} ).
     */
    public QueueConfig(int threadCount, long shutdownTimeoutMillis, String threadNamePrefix, int priority, final Provider<? extends Consumer<T>> consumerProvider, EventQueue<T> queue) {
        this.threadCount = threadCount;
        this.shutdownTimeoutMillis = shutdownTimeoutMillis;
        this.threadNamePrefix = threadNamePrefix;
        this.priority = priority;
        this.consumerProvider = consumerProvider;
        this.queue = queue;
    }

    WorkerHandle startWorkers() {
        ThreadGroup threadGroup = new ThreadGroup(threadNamePrefix + " Group");
        // One count per worker. With threadCount 0 no worker starts and the latch is already open,
        // and a negative count throws.
        CountDownLatch doneLatch = new CountDownLatch(threadCount);
        for (int i = 0; i < threadCount; i++) {
            // For example, the prefix "Upload" gives the group "Upload Group" and the threads
            // "Upload #0" and "Upload #1".
            String workerName = threadNamePrefix + " #" + i;
            // get() is called once per thread, so workers share a Consumer only if the provider
            // hands back the same one.
            new QueueWorker<T>(threadGroup, workerName, queue, consumerProvider.get(), doneLatch).start();
        }
        return new WorkerHandle(queue, doneLatch, shutdownTimeoutMillis);
    }

    /**
     * Holds what shutdown needs for one queue: the queue to stop, the latch to await, and how long
     * to wait.
     */
    static class WorkerHandle {
        public final EventQueue<?> queue;
        public final CountDownLatch doneLatch;
        /**
         * Boxed Long, unboxed when passed to await.
         */
        public final Long timeoutMillis;

        WorkerHandle(EventQueue<?> queue, CountDownLatch doneLatch, Long timeoutMillis) {
            this.queue = queue;
            this.doneLatch = doneLatch;
            this.timeoutMillis = timeoutMillis;
        }
    }
}
