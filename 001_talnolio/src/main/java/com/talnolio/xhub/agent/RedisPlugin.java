package com.talnolio.xhub.agent;

import com.talnolio.xrebel.modules.PluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.redis.sdk.RedisCollector;

public class RedisPlugin extends PluginModule {

  public RedisPlugin() {
    super(XRebelPluginType.REDIS);
  }

  protected void configure() {
    // Adds the boot-time instrumentation and the collector that the injected Jedis code reports
    // into.
    bindToCoreModule(RedisCoreModule.class);
    bind(RedisCollector.class);
  }

}
