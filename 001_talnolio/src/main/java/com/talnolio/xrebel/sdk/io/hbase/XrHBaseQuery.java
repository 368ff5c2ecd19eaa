package com.talnolio.xrebel.sdk.io.hbase;

/**
 * Marks HBase's HTable as instrumented.
 */
public interface XrHBaseQuery {
}
