package com.talnolio.xrebel.modules;

/**
 * Tells whether a plugin is enabled.
 */
public interface PluginEnablement {

  boolean isEnabled(XRebelPluginType type);

  /**
   * Takes the name as in XRebelPluginType.pluginName.
   */
  boolean isEnabled(String pluginName);
}
