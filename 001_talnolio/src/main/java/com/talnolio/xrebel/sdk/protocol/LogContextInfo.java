package com.talnolio.xrebel.sdk.protocol;

/**
 * Where a log statement came from: the logger, the thread and when, in milliseconds.
 */
public class LogContextInfo {

    public final String loggerName;
    public final String threadName;
    public final long timestamp;

    @SuppressWarnings("unused") // for Jackson
    private LogContextInfo() {
        this(null, null, 0);
    }

    public LogContextInfo(String loggerName, String threadName, long timestamp) {
        this.loggerName = loggerName;
        this.threadName = threadName;
        this.timestamp = timestamp;
    }
}
