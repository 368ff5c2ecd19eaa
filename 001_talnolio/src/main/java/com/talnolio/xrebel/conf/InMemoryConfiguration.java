package com.talnolio.xrebel.conf;

import java.util.Properties;

/**
 * Settings given in code rather than read from the system or files.
 */
public class InMemoryConfiguration implements Configuration {

  private final Properties properties;

  public InMemoryConfiguration(Properties properties) {
    this.properties = properties;
  }

  @Override
  public String getProperty(String key) {
    return properties.getProperty(key);
  }
}
