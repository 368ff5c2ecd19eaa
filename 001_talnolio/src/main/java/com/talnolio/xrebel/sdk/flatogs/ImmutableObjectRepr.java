package com.talnolio.xrebel.sdk.flatogs;

import java.util.UUID;

/**
 * A value that cannot change after it was captured (numbers, text, enums, dates and the like), so
 * its own text is kept.
 */
public class ImmutableObjectRepr extends ObjectRepr {

  private final String shortText;

  private ImmutableObjectRepr(String text, String shortText) {
    super(text);
    this.shortText = shortText;
  }

  public static boolean canRepr(Class<?> clazz) {
    return clazz.isPrimitive()
      || clazz.isEnum()
      || clazz == String.class
      || clazz == Character.class
      || clazz == Boolean.class
      || clazz == Class.class
      || clazz == UUID.class
      || (Number.class.isAssignableFrom(clazz) && (clazz.getName().startsWith("java.lang.") || clazz.getName().startsWith("java.math.")))
      || java.util.Date.class.isAssignableFrom(clazz)
      || clazz.getName().startsWith("java.time.");
  }

  /**
   * The short form is the value's own text, e.g. "42"; the full form adds its type, "42 (Integer)".
   */
  public static ImmutableObjectRepr of(Object value) {
    String shortText = String.valueOf(value);
    return new ImmutableObjectRepr(shortText + " (" + value.getClass().getSimpleName() + ")", shortText);
  }

  public String toShortString() {
    return shortText;
  }
}
