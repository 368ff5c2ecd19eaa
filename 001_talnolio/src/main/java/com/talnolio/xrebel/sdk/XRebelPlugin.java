/*
 * Base class for plugins. A subclass is built from an XRebelPluginType: its name and enable flags
 * become defaultMetadata, and its sub-types are copied into a parallel metadata array. During
 * configure, subclasses register their CoreModule through bindToCoreModule and declare optional
 * bindings through the three OptionalBinder helpers.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xhub.agent.bundled.com.google.inject.binder.LinkedBindingBuilder;
import com.talnolio.xhub.agent.bundled.com.google.inject.multibindings.OptionalBinder;
import com.talnolio.xrebel.sdk.modules.CoreModule;

public abstract class XRebelPlugin extends XRebelModule {
    public final XRebelPluginMetadata defaultMetadata;
    public final XRebelPluginMetadata[] subPlugins;

    public XRebelPlugin(XRebelPluginType type) {
        this(type.pluginName, type.isEnabledByDefault, type.canBeDisabledByConfiguration, type.subTypes);
    }

    /**
     * Each subPlugins[i] becomes this.subPlugins[i] in the same order. The sub-types' own subTypes
     * are not copied, so nesting stops one level down, and a null array throws.
     */
    protected XRebelPlugin(String name, boolean enabledByDefault, boolean canDisable, XRebelPluginType[] subPlugins) {
        this.defaultMetadata = new XRebelPluginMetadata(name, enabledByDefault, canDisable);
        this.subPlugins = new XRebelPluginMetadata[subPlugins.length];
        for (int i = 0; i < subPlugins.length; ++i) {
            this.subPlugins[i] = new XRebelPluginMetadata(subPlugins[i].pluginName,
                                                          subPlugins[i].isEnabledByDefault,
                                                          subPlugins[i].canBeDisabledByConfiguration);
        }
    }

    protected final void bindToCoreModule(Class<? extends CoreModule> coreModuleProvider) {
        // Registers the lazy and post-init sets first, because the class then enters the
        // CoreModule set through addBinding rather than bind, which would skip that step.
        bindLazyAndPostInit(coreModuleProvider);
        bindCoreModule().to(coreModuleProvider);
    }

    private LinkedBindingBuilder<CoreModule> bindCoreModule() {
        return bindingSetOf(CoreModule.class).addBinding();
    }

    protected final <T> LinkedBindingBuilder<T> bindOptional(Class<T> clazz) {
        return OptionalBinder.newOptionalBinder(binder(), clazz).setBinding();
    }

    protected final <T> OptionalBinder<T> emptyOptional(Class<T> clazz) {
        // Use the optional binder to ensure injectable Optional field, without actual bindings.
        return OptionalBinder.newOptionalBinder(binder(), clazz);
    }

    protected final <T> LinkedBindingBuilder<T> defaultOptional(Class<T> clazz) {
        return OptionalBinder.newOptionalBinder(binder(), clazz).setDefault();
    }
}
