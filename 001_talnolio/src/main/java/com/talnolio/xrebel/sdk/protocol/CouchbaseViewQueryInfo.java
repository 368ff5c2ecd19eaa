/*
 * Holds immutable details of a view query: its map and reduce text, its parameter pairs, a link,
 * and a flag telling whether fetching that data failed.
 */
package com.talnolio.xrebel.sdk.protocol;

public class CouchbaseViewQueryInfo {

    public final boolean dataRetrievalFailed;
    public final String map;
    public final String reduce;
    public final Pair[] params;
    public final String link;

    public CouchbaseViewQueryInfo() {
        // Delegates to the full constructor, so the flag starts false and every reference field is
        // null.
        this(false, null, null, null, null);
    }

    public CouchbaseViewQueryInfo(boolean dataRetrievalFailed, String map, String reduce, Pair[] params, String link) {
        this.dataRetrievalFailed = dataRetrievalFailed;
        this.map = map;
        this.reduce = reduce;
        this.params = params;
        this.link = link;
    }
}
