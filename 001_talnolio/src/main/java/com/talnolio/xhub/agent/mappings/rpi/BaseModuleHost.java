/*
 * Keeps one hosted module instance per class loader and lets subclasses register plugin jars as
 * dependent modules. HostedModule.initialize calls registerModuleInstance, and callers later look
 * modules up with getModuleInstance.
 */
package com.talnolio.xhub.agent.mappings.rpi;

import com.talnolio.xhub.agent.PluginModuleDependency;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseModuleHost<T extends HostedModule> implements CoreModule {

    /**
     * Each put and get is synchronized by the wrapper. A second module under the same parent
     * loader replaces the first.
     */
    private final Map<ClassLoader, T> instances = Collections.synchronizedMap(new HashMap<ClassLoader, T>());

    protected void registerPlugin(BoottimeServices boot, String jarName, String dependentClassName, String... coreClasses) {
        boot.addDependentModule(new PluginModuleDependency<>(this, jarName, dependentClassName, coreClasses));
    }

    public void registerModuleInstance(T dependent) {
        // instances are keyed by the parent of the module's own class loader
        ClassLoader cl = dependent.getClass().getClassLoader().getParent();
        instances.put(cl, dependent);
    }
    public T getModuleInstance(ClassLoader cl) {
        // Returns null when no module was registered under that loader.
        return instances.get(cl);
    }

}
