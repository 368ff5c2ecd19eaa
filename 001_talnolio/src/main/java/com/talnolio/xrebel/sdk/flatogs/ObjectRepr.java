package com.talnolio.xrebel.sdk.flatogs;

/**
 * A printable stand-in for a value captured as a parameter or argument. Objects whose state may
 * change are shown by class and identity only, so their fields are never read.
 */
public class ObjectRepr {
  public static final ObjectRepr NULL = new ObjectRepr("null");

  private final String text;

  protected ObjectRepr(String text) {
    this.text = text;
  }

  /**
   * For example an entity becomes "com.example.User@1b6d3586"; null gives NULL.
   */
  public static ObjectRepr of(Object value) {
    if (value == null) {
      return NULL;
    }
    return new ObjectRepr(value.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(value)));
  }

  @Override
  public String toString() {
    return text;
  }
}
