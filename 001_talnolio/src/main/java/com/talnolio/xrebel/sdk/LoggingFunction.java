/*
 * Wraps one chosen slf4j log level behind a single log(format, arguments) call, so callers can be
 * handed a level without knowing which one it is. The trace and info factories return anonymous
 * subclasses bound to the given Logger.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;

public abstract class LoggingFunction {
    final Logger log;

    public LoggingFunction(Logger log) {
        this.log = log;
    }

    /**
     * Implementations pass format and arguments straight to one Logger method, so slf4j {}
     * placeholders are filled from arguments in order.
     */
    public abstract void log(String format, Object... arguments);

    /**
     * Create a {@code LoggingFunction} with {@link com.talnolio.xhub.agent.bundled.org.slf4j.Logger#trace(String, Object...)}
     */
    public static LoggingFunction trace(Logger log) {
        return new LoggingFunction(log) {
            @Override
            public void log(String format, Object... arguments) {
                log.trace(format, arguments);
            }
        };
    }

    /**
     * Create a {@code LoggingFunction} with {@link com.talnolio.xhub.agent.bundled.org.slf4j.Logger#info(String, Object...)}
     */
    public static LoggingFunction info(Logger log) {
        return new LoggingFunction(log) {
            @Override
            public void log(String format, Object... arguments) {
                log.info(format, arguments);
            }
        };
    }

}
