/*
 * Holds the enablement state of plugins and their sub plugins, computed from configuration by the
 * first initialize call and then answered by isEnabled. Each resolved state is stored under the
 * plugin's name, and a sub plugin is enabled only when its parent resolved to enabled.
 */
package com.talnolio.xrebel.modules;

import com.talnolio.xrebel.conf.PropertySourceReader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ModulePluginRegistry implements PluginEnablement {

  private static ModulePluginRegistry instance = null;

  final Map<String, XRebelPluginMetadata> pluginMetadata = new HashMap<String, XRebelPluginMetadata>(100);


  ModulePluginRegistry(PropertySourceReader propertyReader, List<PluginModule> pluginModules) {

    for (PluginModule mod : pluginModules) {
      boolean parentEnabled = registerPlugin(propertyReader, mod.defaultMetadata, /*parentIsEnabled*/ true);
      for (XRebelPluginMetadata md : mod.subPlugins) {
        registerPlugin(propertyReader, md, parentEnabled);
      }
    }
  }

  /**
   * May be null if plugins are not yet loaded.
   */
  public static ModulePluginRegistry getInstance() {
    return instance;
  }

  /**
   * Only the first call has an effect.
   */
  public static void initialize(PropertySourceReader pluginPropertyReader, List<PluginModule> pluginModules) {
    if (instance == null) {
      instance = new ModulePluginRegistry(pluginPropertyReader, pluginModules);
    }
  }

  /**
   * @param parentIsEnabled The enable state of the parent module, which overrides
   *   any enable in children. Use true when there is no parent.
   */
  private boolean registerPlugin(PropertySourceReader pluginPropertyReader, XRebelPluginMetadata metadata, boolean parentIsEnabled) {
    String pluginName = metadata.pluginName;

    // A plugin enabled by default that cannot be disabled stays on without reading configuration;
    // otherwise the property xrebel.module.<name> decides, defaulting to the metadata value. For
    // example, with xrebel.module.jdbc set to false, jdbc.sql is off too.
    boolean isEnabled = parentIsEnabled &&
      ((metadata.enabled && !metadata.canBeDisabledByConfiguration) ||
        pluginPropertyReader.getBoolean("xrebel.module." + pluginName, metadata.enabled));

    pluginMetadata.put(pluginName, new XRebelPluginMetadata(pluginName, isEnabled, metadata.canBeDisabledByConfiguration));

    return isEnabled;
  }


  @Override
  public boolean isEnabled(XRebelPluginType plugin) {
    return isEnabled(plugin.pluginName);
  }

  @Override
  public boolean isEnabled(String pluginName) {
    XRebelPluginMetadata metadata = pluginMetadata.get(pluginName);
    // Unknown names, including those of unregistered plugins, report disabled.
    return metadata != null ? metadata.enabled : false;
  }
}
