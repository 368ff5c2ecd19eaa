package com.talnolio.xrebel.modules;

import com.talnolio.xhub.agent.bundled.com.google.inject.binder.LinkedBindingBuilder;
import com.talnolio.xhub.agent.bundled.com.google.inject.multibindings.OptionalBinder;

/**
 * Guice module of a plugin. Carries the enablement metadata of the plugin
 * and of its sub plugins.
 */
public abstract class PluginModule extends CoreModuleBindings {

  /**
   * Metadata of the plugin itself.
   */
  public final XRebelPluginMetadata defaultMetadata;

  /**
   * Sub plugins - they are disabled whenever the parent plugin is disabled.
   */
  public final XRebelPluginMetadata[] subPlugins;

  public PluginModule(XRebelPluginType plugin) {
    this(plugin.pluginName, plugin.isEnabledByDefault, plugin.canBeDisabledByConfiguration, plugin.subTypes);
  }

  protected PluginModule(String pluginName, boolean isEnabledByDefault,
                         boolean canBeDisabledByConfiguration, XRebelPluginType[] subTypes)
  {
    // Enablement flags are copied from the enum into metadata that ModulePluginRegistry reads.
    defaultMetadata = new XRebelPluginMetadata(pluginName, isEnabledByDefault, canBeDisabledByConfiguration);

    // Empty when the plugin has no sub types.
    subPlugins = new XRebelPluginMetadata[subTypes.length];
    for (int i = 0; i < subTypes.length; i++) {
      subPlugins[i] = new XRebelPluginMetadata(subTypes[i].pluginName, subTypes[i].isEnabledByDefault,
                                               subTypes[i].canBeDisabledByConfiguration);
    }
  }

  protected final void bindToCoreModule(Class<? extends CoreModule> impl) {
    // Called here because the set binding below does not go through bind, so the override would
    // not see impl.
    bindLazyAndPostInit(impl);
    bindCoreModule().to(impl);
  }

  private LinkedBindingBuilder<CoreModule> bindCoreModule() {
    return bindingSetOf(CoreModule.class).addBinding();
  }

  protected final <T> LinkedBindingBuilder<T> bindOptional(Class<T> service) {
    // Sets the actual binding, which takes precedence over one declared with defaultOptional.
    return OptionalBinder.newOptionalBinder(binder(), service).setBinding();
  }

  protected final <T> OptionalBinder<T> emptyOptional(Class<T> type) {
    // Declares the optional without a value, so an injected Optional<T> is absent unless bound
    // elsewhere.
    return OptionalBinder.newOptionalBinder(binder(), type);
  }

  /**
   * Uses an optional binding to declare default bindings for a service.
   * These bindings are overridden by regular bindings.
   */
  protected final <T> LinkedBindingBuilder<T> defaultOptional(Class<T> type) {
    return OptionalBinder.newOptionalBinder(binder(), type).setDefault();
  }
}
