/*
 * Holds the built-in property defaults that RebelModule passes to PropertiesConfigSource.
 * getProperties returns the live object, so a caller's changes show up in later reads.
 */
package com.talnolio.xhub.agent;

import java.util.Properties;

public class DefaultProperties
{
  private final Properties properties = new Properties();
  
  public DefaultProperties()
  {
    this.properties.put("xrebel.traces.all", "true");
    this.properties.put("xrebel.traces.custom", "true");
    this.properties.put("xrebel.include_all_io", "false");
    this.properties.put("xrebel.thread_pool_size", "20");
    this.properties.put("xrebel.async.wait_timeout.sec", "30");
  }
  
  public Properties getProperties() {
    return this.properties;
  }
}
