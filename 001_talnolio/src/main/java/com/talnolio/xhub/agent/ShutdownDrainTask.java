/*
 * Runnable for the JVM shutdown thread that removes and runs the manager's registered hooks, one
 * after another, in phase order.
 */
package com.talnolio.xhub.agent;

final class ShutdownDrainTask implements Runnable {
    private final ShutdownManager manager;

    private ShutdownDrainTask(ShutdownManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        ShutdownManager.logger.debug("Shutdown triggered");
        ShutdownHook hook;
        // Each poll removes the hook with the earliest phase, so hooks run at most once and the
        // queue is empty afterwards.
        while ((hook = manager.hooks.poll()) != null) {
            // An exception thrown here is not caught, so it ends the loop and later hooks do not
            // run.
            hook.execute();
        }
    }

    public static Runnable forManager(ShutdownManager manager) {
        return new ShutdownDrainTask(manager);
    }
}
