/*
 * Immutable wire record of one log entry: its context, level, statement text and logged objects,
 * plus an optional linked exception given both as an id and as full exception data.
 */
package com.talnolio.xrebel.sdk.protocol;

public class LogEntryData {

    /**
     * Besides the usual severity levels, the enum holds STDOUT and STDERR, CUSTOM, and the OFF and
     * ALL markers.
     */
    public static enum LogLevel {
        STDOUT, STDERR, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, CUSTOM, OFF, ALL
    }

    public final LogContextInfo contextInfo;
    public final LogLevel level;
    public final String statement;
    public final Object[] loggedObjects;
    /**
     * ThrowableDataWire.id is documented as matching this exception id in the log, which links an
     * entry to its exception.
     */
    public final String exceptionId;
    public final ThrowableDataWire exception;

    /**
     * Protected, so only subclasses and this package can create an entry with every field null.
     */
    protected LogEntryData() {
        this.contextInfo = null;
        this.level = null;
        this.statement = null;
        this.loggedObjects = null;
        this.exceptionId = null;
        this.exception = null;
    }

    public LogEntryData(final LogContextInfo contextInfo, final LogLevel level, final String statement,
                        final Object[] loggedObjects, final String exceptionId, final ThrowableDataWire exception) {
        this.contextInfo = contextInfo;
        this.level = level;
        this.statement = statement;
        this.loggedObjects = loggedObjects;
        this.exceptionId = exceptionId;
        this.exception = exception;
    }
}
