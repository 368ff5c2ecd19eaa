package com.talnolio.xrebel.sdk.util;

/**
 * Throws any Throwable without declaring it, checked exceptions included.
 */
public class Rethrower {

  public static void rethrow(Throwable t) {
    Rethrower.<RuntimeException>throwAs(t);
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> void throwAs(Throwable t) throws T {
    throw (T) t;
  }
}
