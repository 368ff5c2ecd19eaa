package com.talnolio.xrebel.modules;

/**
 * Name and enablement of a plugin or sub plugin, as ModulePluginRegistry and PluginInjector read
 * them.
 */
public class XRebelPluginMetadata {

  public final String pluginName;
  public final boolean enabled;
  /**
   * PluginInjector adds a plugin that can't be disabled whatever its xrebel.module.<name> says.
   */
  public final boolean canBeDisabledByConfiguration;

  public XRebelPluginMetadata(String pluginName, boolean enabled, boolean canBeDisabledByConfiguration) {
    this.pluginName = pluginName;
    this.enabled = enabled;
    this.canBeDisabledByConfiguration = canBeDisabledByConfiguration;
  }
}
