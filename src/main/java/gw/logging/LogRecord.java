/*
 * Accessors for one logged event: level, message, throwable as text, the underlying slf4j event
 * and MDC entries.
 */
package gw.logging;

import java.util.Map;

import org.slf4j.event.LoggingEvent;

public interface LogRecord {
    LogLevel getLevel();
    String getMessage();
    String getThrowable();
    LoggingEvent getEvent();
    Map<String, String> getMDCContextMap();
}
