/*
 * Serializable copy of one stack frame: class, method, file and line, plus an optional asyncStart
 * flag; the class name is written to JSON as "class".
 */
package com.talnolio.xrebel.sdk.protocol;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonProperty;

public final class StackTraceElem {
    @JsonProperty("class")
    public final String clazz;
    public final String method;
    public final String file;
    public final int line;
    public final Boolean asyncStart;

    private StackTraceElem(){
        this.clazz = null;
        this.method = null;
        this.file = null;
        this.line = 0;
        this.asyncStart = null;
    }

    /**
     * The only constructor that sets asyncStart. The public constructors pass null, and
     * withAsyncStart is the only way to get true.
     */
    private StackTraceElem(String clazz, String method, String file, int line, Boolean asyncStart) {
        this.clazz = clazz;
        this.method = method;
        this.file = file;
        this.line = line;
        this.asyncStart = asyncStart;
    }

    public StackTraceElem(String clazz, String method, String file, int line) {
        this(clazz, method, file, line, null);
    }

    /**
     * Copies the four frame values out of a JDK StackTraceElement; asyncStart stays null.
     */
    public StackTraceElem(StackTraceElement ste) {
        this(ste.getClassName(), ste.getMethodName(), ste.getFileName(), ste.getLineNumber());
    }

    /**
     * Returns a new frame flagged true when asked; for false it returns this unchanged, so
     * asyncStart keeps its old value rather than becoming false.
     */
    public StackTraceElem withAsyncStart(boolean newAsyncStart) {
        // "true" only for next child node. for other starting nodes its always null
        StackTraceElem copy = newAsyncStart ? new StackTraceElem(clazz, method, file, line, true) : this;
        return copy;
    }
}
