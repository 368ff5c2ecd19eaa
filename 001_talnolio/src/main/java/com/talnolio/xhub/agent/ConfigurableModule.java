/*
 * Declares a post-init core module that is configured from a map and a restart flag.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.modules.PostInitCoreModule;

import java.util.Map;

public interface ConfigurableModule extends PostInitCoreModule {

  void configure(Map<String, Object> config, boolean isRestarting);

}
