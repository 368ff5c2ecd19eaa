/*
 * Configures a ConfigFileLoader for one named resource from a file of that name in the configured
 * directory, a backups directory there, and a bundled resource path of the same name, read through
 * the given loader.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xhub.agent.ConfigFileLoader;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.util.AgentResourceLoader;

import java.io.File;

public class ResourceFile extends ConfigFileLoader {

  public ResourceFile(RebelConfiguration config, AgentResourceLoader loader, String resName) {
    super(
        new File(config.configDir, resName),
        new File(config.configDir, "backups"),
        "com/talnolio/xrebel/resources/" + resName,
        loader
    );
  }
}
