package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

@Singleton
public class RedisCoreModule implements CoreModule {

  /**
   * The target is named by string, so the agent needs no compile-time Jedis classes.
   */
  public void initialize(BoottimeServices boottime) {
    boottime.addClassInstrumentation("redis.clients.jedis.Connection", new RedisCommandProcessor());
  }

}
