/*
 * Points a config file loader at disabled-deployments.txt in the configured data directory, with a
 * backups folder beside it. A bundled resource path for the same file name is also passed to the
 * loader.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.util.AgentResourceLoader;

import java.io.File;

public class DisabledDeploymentsStore extends ConfigFileLoader {
  public DisabledDeploymentsStore(RebelConfiguration conf, AgentResourceLoader agentResourceLoader) {
    super(new File(conf.dataDirectory, "disabled-deployments.txt"), new File(conf.dataDirectory, "backups"),
        "com/talnolio/xrebel/resources/disabled-deployments.txt", agentResourceLoader);
  }
}
