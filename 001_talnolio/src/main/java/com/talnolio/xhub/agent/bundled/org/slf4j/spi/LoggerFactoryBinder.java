package com.talnolio.xhub.agent.bundled.org.slf4j.spi;

import com.talnolio.xhub.agent.bundled.org.slf4j.ILoggerFactory;

/**
 * The binding of {@link LoggerFactory} class with an actual instance of
 * {@link ILoggerFactory} is performed using information returned by this interface.
 */
public interface LoggerFactoryBinder {

    /**
     * Returns the factory to bind; whether each call yields the same instance is left to the
     * implementation.
     */
    ILoggerFactory getLoggerFactory();

    /**
     * The String form of the {@link ILoggerFactory} object that this {@link LoggerFactoryBinder} binds.
     */
    String getLoggerFactoryClassStr();

}
