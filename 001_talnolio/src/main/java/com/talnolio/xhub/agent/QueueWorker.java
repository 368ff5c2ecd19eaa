package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import java.util.function.Consumer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Daemon thread, so it never keeps the JVM alive. It consumes until its queue stops, then drains
 * what is left.
 */
public class QueueWorker<Q> extends Thread {
    private final static Logger logger = LoggerFactory.getLogger("Queue");

    private final EventQueue<Q> queue;
    private final Consumer<Q> consumer;
    final CountDownLatch doneLatch;
    private boolean interrupted;

    public QueueWorker(ThreadGroup threadGroup, String name, EventQueue<Q> queue, Consumer<Q> consumer, CountDownLatch doneLatch) {
        super(threadGroup, name);
        setDaemon(true);
        this.queue = queue;
        this.consumer = consumer;
        this.doneLatch = doneLatch;
    }

    @Override
    public void run() {
        try {
            Q queueItem;
            // A null from pollNext, after a timeout or an interrupt, just rechecks running, so
            // stop() is seen within about 300 ms.
            while (queue.isRunning()) {
                if ((queueItem = pollNext()) != null) {
                    handle(queueItem);
                }
            }
            // Finish the work left in the queue
            while ((queueItem = queue.poll()) != null) {
                handle(queueItem);
            }
        } finally {
            // Counted down even if an Error escapes handle, so the shutdown await is not held up
            // by a dead worker.
            if (interrupted) {
                interrupt();
            }
            doneLatch.countDown();
        }
    }

    /**
     * Retrieves the next queue item, waiting up to 300 ms, or null if none arrived.
     *
     * @return Next queue item
     */
    private Q pollNext() {
        try {
            return queue.pollWithTimeout(300, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // remember the interrupt; the flag is restored when the worker ends
            interrupted = true;
            return null;
        }
    }

    /**
     * Passes the queue item to the consumer.
     */
    private void handle(Q queueItem) {
        try {
            consumer.accept(queueItem);
        } catch (Exception e) {
            // Consumer exceptions are logged and swallowed, so one bad item does not end the
            // worker.
            logger.error("Exception while handling queued event", e);
        } finally {
            // Always runs, keeping the snapshot size counter balanced even when the consumer
            // fails.
            queue.onDequeued(queueItem);
        }
    }
}
