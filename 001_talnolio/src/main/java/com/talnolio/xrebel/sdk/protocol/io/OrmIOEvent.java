/*
 * Records an ORM operation as an IO event, marked as either a query or a call.
 */
package com.talnolio.xrebel.sdk.protocol.io;

public class OrmIOEvent extends IOEvent {

    public static enum OrmType {
        query, call
    };

    public String query;
    public OrmType ormType;

    @SuppressWarnings("unused")
    private OrmIOEvent() {
        super();
        this.query = null;
    }

    public OrmIOEvent(String id, EventType eventType, long timestamp, String title, String query, OrmType ormtype, IOEventSamplingInfo samplingPopulation) {
        // Duration and result size are fixed at 0 and no exception is linked. Only the timestamp
        // and the texts are recorded.
        super(id, eventType, title, timestamp, 0L, 0, null, IOEvent.generateHash(title), samplingPopulation);
        this.query = query;
        this.ormType = ormtype;
    }
}
