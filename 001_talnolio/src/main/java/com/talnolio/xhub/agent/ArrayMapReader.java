/*
 * Copies the live entries of a map object into Pair objects by reading its private key array,
 * value array and entry count through reflection. forClass looks up and opens the three fields
 * once for each map class and caches the reader, and toPairs reuses those fields on every instance
 * it is given.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.security.sdk.SecurityController;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Copies the contents of ArrayMap to Pair array
 */
public final class ArrayMapReader {
  /**
   * Keys are held weakly, so a cached map class can still be unloaded.
   */
  private static final Map<Class<?>, ArrayMapReader> cache = Collections.synchronizedMap(new WeakHashMap<Class<?>, ArrayMapReader>());

  private final Field keysField, valuesField, nkeysField;

  private ArrayMapReader(Class<?> arrayMapClass) throws SecurityException, NoSuchFieldException {
    // The security manager is off only while the fields are looked up and made accessible, and
    // finally turns it back on even if a lookup throws.
    try {
      SecurityController.disableSecurityManager();
      keysField = arrayMapClass.getDeclaredField("keys");
      keysField.setAccessible(true);
      valuesField = findValuesField(arrayMapClass);
      valuesField.setAccessible(true);
      nkeysField = arrayMapClass.getDeclaredField("nkeys");
      nkeysField.setAccessible(true);
    } finally {
      SecurityController.enableSecurityManager();
    }
  }

  /**
   * Accepts either value-field name, trying "values" before "vals".
   */
  private static Field findValuesField(Class<?> arrayMapClass) throws NoSuchFieldException {
    try {
      return arrayMapClass.getDeclaredField("values");
    } catch (NoSuchFieldException nsfe) {
      return arrayMapClass.getDeclaredField("vals");
    }
  }

  public static ArrayMapReader forClass(Class<?> arrayMapClass) throws SecurityException, NoSuchFieldException {
    ArrayMapReader reader = cache.get(arrayMapClass);
    if (reader == null) {
      reader = new ArrayMapReader(arrayMapClass);
      cache.put(arrayMapClass, reader);
    }
    return reader;
  }

  /**
   * Holds the map's own monitor while reading so the count and arrays are read together. Only the
   * first nkeys slots are copied: with arrays of length 8 and nkeys 3, the result has 3 pairs.
   */
  public Pair[] toPairs(Object data) throws IllegalArgumentException, IllegalAccessException {
    Pair[] result = null;
    synchronized (data) {
      String[] keys = (String[]) keysField.get(data);
      String[] vals = (String[]) valuesField.get(data);
      int size = (Integer) nkeysField.get(data);
      result = new Pair[size];
      for (int i = 0; i < size; i++) {
        result[i] = new Pair(keys[i], vals[i]);
      }
    }
    return result;
  }

}
