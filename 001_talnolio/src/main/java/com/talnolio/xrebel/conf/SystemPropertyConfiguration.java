package com.talnolio.xrebel.conf;

import com.talnolio.xhub.agent.SystemAccess;

/**
 * Settings read from the JVM system properties (-D flags) only.
 */
public class SystemPropertyConfiguration implements Configuration {

  @Override
  public String getProperty(String key) {
    return SystemAccess.getProperty(key);
  }
}
