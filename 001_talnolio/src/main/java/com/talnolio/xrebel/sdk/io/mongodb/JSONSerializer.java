package com.talnolio.xrebel.sdk.io.mongodb;

/**
 * Writes a driver object (query, document) as JSON text.
 */
public interface JSONSerializer {

  String toJSON(Object obj);
}
