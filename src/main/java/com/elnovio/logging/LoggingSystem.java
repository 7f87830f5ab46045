package com.elnovio.logging;

import gw.logging.LogAppender;
import gw.logging.LogLevel;
import gw.logging.MDCContextUpdater;
import gw.logging.TraceabilityIDGenerator;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * <p>
 * This LoggingSystem interface is similar to org.slf4j.ILoggerFactory, but provides for a common interface to all of
 * the logging frameworks (log4j, logback, etc).
 * </p>
 */
@SuppressWarnings("UnusedDeclaration")
public interface LoggingSystem {
    /**
     * Look up and return the log level associated with the specified logger. If there is no log level associated with
     * the logger, return the effective log level, if one exists.
     */
    LogLevel getLevel(Logger logger);

    /**
     * Sets the log level of the specified logger if the logging format supports per-logger log levels. Otherwise, nothing is done.
     */
    void setLevel(Logger logger, LogLevel level);

    /**
     * Add an appender to a specific logger
     * @param logger The logger
     * @param appender The appender
     */
    void addAppender(Logger logger, LogAppender appender);

    /**
     * Remove an appender from a specific logger
     * @param logger The logger
     * @param appender The appender
     */
    void removeAppender(Logger logger, LogAppender appender);

    /**
     * Configure the log appenders to log only to the console at the specified log level.  Can be used as a fallback
     * when problems with the main log configuration are detected.
     */
    void configureConsoleOnly(LogLevel level);

    /**
     * Configure the logging system using the contents of the specified file.  Throws an exception if the file could not be found or if we were unable to configure logging using the contents of the file.
     */
    void configureFromFile(Path logConfigurationFile) throws Exception;

    /**
     * Get a list log configuration files
     * @return A non-null list of filename strings
     */
    List<String> getConfigurationFileNames();

    /**
     * Get a list of all configured loggers
     */
    Iterable<String> getAllLoggerNames();

    /** Retrieve a collection of directories where log files could be located
     * @return A non-null collection of directories
     */
    Collection<Path> getLogDirectories();

    /**
     * Reinitialize the console appenders. May be necessary in cases where the console appenders might write directly or indirectly
     * to System.out or System.err. If those streams later change, this method should be called to update the appenders'
     * internal references.
     */
    void reInitializeConsoleAppenders();

    /**
     * Retrieves a MDC context updater.
     * Usage is:
     *    try (final MDCContextUpdater mdcContextUpdater = loggingSystem.getMDCContextUpdater(keys)) {
     *        ...
     *    }
     * @param keys A non-null and non-empty set of keys to be allowed in the context
     * @return A non-null MDC context updater.
     */
    MDCContextUpdater getMDCContextUpdater(final Set<String> keys);

    /**
     * Retrieves the traceability ID generator implementation.
     * @return A non-null traceability ID generator implementation.
     */
    TraceabilityIDGenerator getTraceabilityIDGenerator();

    /**
     * Set the traceability ID generator implementation.
     */
    void setTraceabilityIDGenerator(final TraceabilityIDGenerator traceabilityIDGenerator);

    /**
     * Sets a key/value parameter in the global context.  This parameter will be set for all threads.
     * @param key A non-null key field
     * @param value A non-null replaceable value field.
     * @return The replaced value field, if the key already existed, or null.
     */
    String setGlobalContextField(final String key, final String value);

    /**
     * Gets a global context parameter value.
     * @param key A non-null key field
     * @return Non-null if the parameter exists, otherwise null.
     */
    String getGlobalContextField(final String key);
}
