package com.talnolio.xrebel.conf;

import com.talnolio.xrebel.logging.EarlyLogger;

/**
 * Typed reads of the settings. A value that can't be parsed is logged and the default is used
 * instead.
 */
public class PropertySourceReader {

  private static final EarlyLogger log = EarlyLogger.getInstance();

  private final Configuration source;

  public PropertySourceReader(Configuration source) {
    this.source = source;
  }

  public boolean isSet(String key) {
    return getString(key) != null;
  }

  /**
   * The value with surrounding whitespace removed, or null when the key is not set.
   */
  public String getString(String key) {
    String value = source.getProperty(key);
    return value != null ? value.trim() : null;
  }

  public String getString(String key, String defaultValue) {
    String value = getString(key);
    return value != null ? value : defaultValue;
  }

  /**
   * Only "true" (any case) is true, so an unset key gives the default and any other value false.
   */
  public boolean getBoolean(String key, boolean defaultValue) {
    Boolean value = getBooleanOrNull(key);
    return value != null ? value : defaultValue;
  }

  public Boolean getBooleanOrNull(String key) {
    String value = getString(key);
    return value != null ? Boolean.valueOf(value) : null;
  }

  public int getInt(String key, int defaultValue) {
    Integer value = getInteger(key);
    return value != null ? value : defaultValue;
  }

  public Integer getInteger(String key) {
    String value = getString(key);
    if (value == null) {
      return null;
    }
    try {
      return Integer.valueOf(value);
    }
    catch (NumberFormatException e) {
      log.warn("Ignoring {}={}: not a whole number", key, value);
      return null;
    }
  }

  public Long getLong(String key) {
    String value = getString(key);
    if (value == null) {
      return null;
    }
    try {
      return Long.valueOf(value);
    }
    catch (NumberFormatException e) {
      log.warn("Ignoring {}={}: not a whole number", key, value);
      return null;
    }
  }

  public long getLong(String key, long defaultValue) {
    Long value = getLong(key);
    return value != null ? value : defaultValue;
  }

  public double getDouble(String key, double defaultValue) {
    String value = getString(key);
    if (value == null) {
      return defaultValue;
    }
    try {
      return Double.parseDouble(value);
    }
    catch (NumberFormatException e) {
      log.warn("Ignoring {}={}: not a number", key, value);
      return defaultValue;
    }
  }

  /**
   * Matches the constant name exactly, e.g. "busy" for TimeProviderType.busy.
   */
  public <E extends Enum<E>> E getEnum(String key, Class<E> type, E defaultValue) {
    String value = getString(key);
    if (value == null) {
      return defaultValue;
    }
    try {
      return Enum.valueOf(type, value);
    }
    catch (IllegalArgumentException e) {
      log.warn("Ignoring {}={}: not one of {}", key, value, java.util.Arrays.toString(type.getEnumConstants()));
      return defaultValue;
    }
  }
}
