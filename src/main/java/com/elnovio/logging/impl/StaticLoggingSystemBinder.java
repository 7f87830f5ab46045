package com.elnovio.logging.impl;

import ch.qos.logback.classic.LoggerContext;
import com.elnovio.logging.LoggingSystem;

import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

/**
 * Binds the LoggingSystem to the logging framework behind SLF4J, which must be logback.
 */
public final class StaticLoggingSystemBinder {

    private static LoggingSystem loggingSystem;

    /**
     * Non-instantiable class for static method
     */
    private StaticLoggingSystemBinder() {
    }

    /**
     * Gets the one LoggingSystem over logback's LoggerContext, creating it on the first call.
     * @throws IllegalStateException if SLF4J is bound to another logging framework.
     */
    public static synchronized LoggingSystem getLoggingSystem() {
        if (loggingSystem == null) {
            final ILoggerFactory loggerFactory = LoggerFactory.getILoggerFactory();
            if (!(loggerFactory instanceof LoggerContext loggerContext)) {
                throw new IllegalStateException("SLF4J is bound to " + loggerFactory.getClass().getName()
                        + ", not to logback's LoggerContext");
            }
            loggingSystem = new LogbackLoggingSystem(loggerContext);
        }
        return loggingSystem;
    }
}
