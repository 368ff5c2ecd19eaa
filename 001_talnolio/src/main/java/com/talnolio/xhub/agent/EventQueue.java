package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A wrapper for a standard Java BlockingQueue ({@link java.util.concurrent.LinkedBlockingQueue}).
 * <p>
 * You add your events with {@link #enqueue(Object)} and checking for them is done by looping on {@link #poll()} until
 * it returns null.
 */
public class EventQueue<T> {
    /**
     * Static, so every tracking queue shares one counter. The logged size is their combined count
     * of SnapshotEvents.
     */
    private static final AtomicLong queueSizeCounter = new AtomicLong();
    private final static Logger logger = LoggerFactory.getLogger("Queue");

    private final BlockingQueue<T> queue;
    private final boolean trackSize;
    // false once stop() has been called
    private volatile boolean running = true;

    public EventQueue(boolean trackSize) {
        queue = new LinkedBlockingQueue<T>();
        this.trackSize = trackSize;
    }

    public void enqueue(T queueItem) {
        // After stop the item is dropped with only a warning, and the caller gets no signal.
        if (!running) {
            logger.warn("Queue is shutting down, cannot accept event #{}", queueItem);
            return;
        }
        // The queue is unbounded, so add never blocks or fails for capacity.
        queue.add(queueItem);
        if (trackSize && queueItem instanceof SnapshotEvent) {
            // Only SnapshotEvent items are counted, and only when trackSize is set.
            logger.debug("$$QUEUE_SIZE$${}$$QUEUE_SIZE$$", queueSizeCounter.incrementAndGet());
        }
    }

    /**
     * Called from within QueueWorker after an item has finished processing.
     *
     * @param queueItem Item that's just been processed.
     */
    public void onDequeued(T queueItem) {
        if (trackSize && queueItem instanceof SnapshotEvent) {
            // Decremented after processing rather than on poll, so an item still being handled
            // keeps counting.
            logger.debug("$$QUEUE_SIZE$${}$$QUEUE_SIZE$$", queueSizeCounter.decrementAndGet());
        }
    }

    /**
     * Returns the next queue item and removes it from queue or null if nothing is available.
     *
     * @return Next queue item or null.
     */
    public T poll() {
        return queue.poll();
    }

    /**
     * Retrieves the next queue item or waits up to a given timeout and returns null if nothing appears.
     *
     * @param timeout Maximum length of time to wait.
     * @param unit    Unit for timeout.
     * @return The next queue item or null if timed out.
     * @throws InterruptedException On thread interruption.
     */
    public T pollWithTimeout(long timeout, TimeUnit unit) throws InterruptedException {
        return queue.poll(timeout, unit);
    }

    /**
     * @return True if this queue is accepting new entries, false otherwise.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Stops accepting new entries; worker threads drain what remains and exit.
     */
    public void stop() {
        running = false;
    }
}
