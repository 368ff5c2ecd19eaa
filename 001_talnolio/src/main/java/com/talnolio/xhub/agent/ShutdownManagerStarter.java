/*
 * Registers with the JVM runtime an unstarted thread that runs ShutdownDrainTask when the JVM
 * shuts down.
 */
package com.talnolio.xhub.agent;

final class ShutdownManagerStarter implements SimpleAction {
    private final ShutdownManager manager;

    private ShutdownManagerStarter(ShutdownManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // The thread is created here but started by the JVM only when shutdown begins.
        Runtime.getRuntime().addShutdownHook(new Thread(ShutdownDrainTask.forManager(manager), "QRebel Shutdown Thread"));
    }

    public static SimpleAction forManager(ShutdownManager manager) {
        return new ShutdownManagerStarter(manager);
    }
}
