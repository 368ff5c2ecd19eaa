/*
 * Immutable wire form of an exception: its id, owning request id, class name, message, a date held
 * as a long, and its stack frames. Its cause links to another ThrowableDataWire, forming a chain
 * that ends at a null cause.
 */
package com.talnolio.xrebel.sdk.protocol;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Exception data in wire format
 */
public class ThrowableDataWire {
    /**
     * Value that can be used to distinguish exceptions. Matches exception id in log.
     */
    public final String id;
    public final String requestId;
    /**
     * Serialized under the JSON name "class", which cannot be a Java field name.
     */
    @JsonProperty("class")
    public final String clazz;
    public final String message;
    public final long date;
    public final ThrowableDataWire cause;
    public final StackTraceElem[] stack;

    /**
     * Private empty constructor leaves every reference null and date zero.
     */
    private ThrowableDataWire() {
        this.id = null;
        this.requestId = null;
        this.clazz = null;
        this.message = null;
        this.date = 0;
        this.cause = null;
        this.stack = null;
    }

    public ThrowableDataWire(String id, String requestId, String clazz, String message, long date, ThrowableDataWire cause, StackTraceElem[] stack) {
        this.id = id;
        this.requestId = requestId;
        this.clazz = clazz;
        this.message = message;
        this.date = date;
        this.cause = cause;
        this.stack = stack;
    }
}
