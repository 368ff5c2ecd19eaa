package com.talnolio.xrebel.conf;

/**
 * A source of the agent's settings, looked up by their xrebel. key. PropertySourceReader reads
 * typed values from it.
 */
public interface Configuration {

  /**
   * The raw value, or null when the key is not set.
   */
  String getProperty(String key);
}
