/*
 * At boot, turns the configured class profiling rules into instrumentation for custom entry
 * points. Rules whose class name contains '*' are kept only as wildcard rules. Every other name
 * gets its own LoaderMethodInstrumenter, registered by name, and has its abstract methods indexed.
 * After the loop, one ConfiguredClassInstrumenter receives both rule maps and is added as general
 * instrumentation. With no configured classes, nothing is registered.
 */
package com.talnolio.xrebel.customprofiling;

import com.talnolio.xhub.agent.ConfiguredClassInstrumenter;
import com.talnolio.xhub.agent.LoaderMethodInstrumenter;
import com.talnolio.xhub.agent.ClassMethodCache;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.profilingconf.ClassProfilingRule;
import com.talnolio.xrebel.profilingconf.ProfilingConfig;

import java.util.HashMap;
import java.util.Map;

@Singleton
public class CustomEntryPointModule implements CoreModule {
    private final ProfilingConfig config;
    private final EntryPointInfos entryPointInfos;
    private final ClassMethodCache methodCache;
    private final BoottimeServices bootServices;

    @Inject
    public CustomEntryPointModule(ProfilingConfig config, EntryPointInfos entryPointInfos, ClassMethodCache methodCache, BoottimeServices bootServices) {
        this.config = config;
        this.entryPointInfos = entryPointInfos;
        this.methodCache = methodCache;
        this.bootServices = bootServices;
    }

    @Override
    public void initialize(BoottimeServices services) {
        // With no configured classes, no instrumenter is created at all.
        if (config.classes.isEmpty()) {
            return;
        }

        Map<String, ClassProfilingRule> specificRules = new HashMap<String, ClassProfilingRule>();
        Map<String, ClassProfilingRule> wildcardRules = new HashMap<String, ClassProfilingRule>();

        // Example: keys "com.example.Foo" and "com.example.*". The first goes into specificRules
        // and gets per-name instrumentation; the second lands only in wildcardRules.
        for (Map.Entry<String, ClassProfilingRule> entry : config.classes.entrySet()) {
            String className = entry.getKey();
            if (isWildcard(className)) {
                wildcardRules.put(className, entry.getValue());
            } else {
                specificRules.put(className, entry.getValue());
                // Each specific name gets its own instrumenter, registered through both name-based
                // calls, and its abstract methods are indexed through bootServices.
                LoaderMethodInstrumenter instrumenter = new LoaderMethodInstrumenter(entryPointInfos, className, entry.getValue(), methodCache);
                services.addInstrumentationForNames(instrumenter, className);
                services.addInstrumentationForName(className, instrumenter);
                bootServices.indexAbstractMethods(className);
            }
        }

        if (!specificRules.isEmpty() || !wildcardRules.isEmpty()) {
            // One instrumenter sees both maps, so wildcard names are acted on only through this
            // instrumenter.
            ConfiguredClassInstrumenter classInstrumenter = new ConfiguredClassInstrumenter(entryPointInfos, specificRules, wildcardRules);
            services.addInstrumentation(classInstrumenter);
        }
    }

    /**
     * A '*' anywhere in the name marks it as a wildcard, e.g. "com.example.*Service".
     */
    private boolean isWildcard(String className) {
        return className.indexOf('*') > -1;
    }
}
