package com.talnolio.xhub.agent.bundled.xrprotocol.stack;

import java.util.UUID;

/**
 * Immutable frame record: every field is final and set once in a constructor.
 */
public final class OrmFrameDescription {
    public static enum Type {
        JPA,
        Hibernate,
    }

    /**
     * Call marks an ORM method call; Query marks a data fetch.
     */
    public static enum Kind {
        Call,
        Query
    }

    public final UUID id;               // id of the frame
    public final Type type;             // ORM framework
    public final Kind kind;             // is it data fetch or a call
    public final String rawQuery;       // query before processing
    public final String processedQuery; // query after processing

    // no-argument constructor leaving all fields empty
    @SuppressWarnings("unused")
    private OrmFrameDescription() {
        this.id = null;
        this.type = null;
        this.kind = null;
        this.rawQuery = null;
        this.processedQuery = null;
    }

    public OrmFrameDescription(UUID id, Type type, Kind kind, String rawQuery, String processedQuery) {
        this.id = id;
        this.type = type;
        this.kind = kind;
        this.rawQuery = rawQuery;
        this.processedQuery = processedQuery;
    }
}
