/*
 * Guice plugin module for custom profiling. It passes CustomEntryPointModule to bindToCoreModule,
 * binds EntryPointInfos and CustomEntryPointContext, and makes DefaultEntryPointNameResolver the
 * injected EntryPointNameResolver.
 */
package com.talnolio.xrebel.customprofiling;

import com.talnolio.xrebel.customprofiling.sdk.CustomEntryPointContext;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.modules.PluginModule;

public class CustomProfilingModule extends PluginModule {
    public CustomProfilingModule() {
        super(XRebelPluginType.CUSTOM_PROFILING);
    }

    @Override
    protected void configure() {
        bindToCoreModule(CustomEntryPointModule.class);
        bind(EntryPointInfos.class);
        bind(CustomEntryPointContext.class);
        bind(EntryPointNameResolver.class).to(DefaultEntryPointNameResolver.class);
    }
}
