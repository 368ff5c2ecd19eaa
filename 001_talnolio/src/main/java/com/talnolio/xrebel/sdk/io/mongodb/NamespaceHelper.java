package com.talnolio.xrebel.sdk.io.mongodb;

public class NamespaceHelper {

  /**
   * Drops the database part of a namespace: "db.coll" gives "coll". A name without a dot, or null,
   * is returned as it is.
   */
  public static String dropFirst(String namespace) {
    if (namespace == null) {
      return null;
    }
    int dot = namespace.indexOf('.');
    return dot < 0 ? namespace : namespace.substring(dot + 1);
  }
}
