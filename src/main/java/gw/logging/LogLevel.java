package gw.logging;

/**
 * The log levels that a LoggingSystem reads and sets, from the finest to the most severe.
 */
public enum LogLevel {
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
