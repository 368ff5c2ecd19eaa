/*
 * Holds one process-wide Guice injector that is built lazily. createInjector builds a root
 * injector from the root module in PRODUCTION stage, then builds a child injector from the other
 * modules inside a privileged action, and caches the child. get and getInstance read that cached
 * child, so createInjector must run first.
 */
package com.talnolio.xrebel.modules.sdk;

import com.talnolio.xhub.agent.bundled.com.google.inject.Guice;
import com.talnolio.xhub.agent.bundled.com.google.inject.Injector;
import com.talnolio.xhub.agent.bundled.com.google.inject.Module;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.com.google.inject.Stage;
import com.talnolio.xhub.agent.Privileged;

import java.security.PrivilegedAction;
import java.util.List;

/**
 * Guice dependency injection class.
 */
@Singleton
public class XRebelInjector {

    private static Injector INSTANCE = null;

    public static Injector createInjector(final Module rootModule, final List<Module> modules) {
        // Only the first call builds anything; later calls return the cached child injector and
        // ignore both arguments.
        if (INSTANCE == null) {
            final Injector rootInjector = Guice.createInjector(Stage.PRODUCTION, rootModule);
            INSTANCE = Privileged.runPrivileged(new PrivilegedAction<Injector>() {
                @Override
                public Injector run() {
                    return rootInjector.createChildInjector(modules);
                }
            });
        }
        return INSTANCE;
    }

    public static Injector get() {
        if (INSTANCE == null) {
            throw new IllegalStateException("XRebelInjector not initialized");
        } else {
            return INSTANCE;
        }
    }

    /**
     * Must be called after createInjector: unlike get, it does not check INSTANCE, so an early
     * call fails with a NullPointerException.
     */
    public static <T> T getInstance(Class<T> clazz) {
        return INSTANCE.getInstance(clazz);
    }

}
