package com.talnolio.xrebel.sdk.protocol;

import java.util.List;

/**
 * The log statements of a request, in the order they were logged.
 */
public class LogData {

    public final List<LogEntryData> entries;

    @SuppressWarnings("unused") // for Jackson
    private LogData() {
        this.entries = null;
    }

    public LogData(List<LogEntryData> entries) {
        this.entries = entries;
    }
}
