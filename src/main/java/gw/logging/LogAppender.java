/*
 * Callback attached to a logger through LoggingSystem.addAppender; records arrive via append.
 */
package gw.logging;

public interface LogAppender {
    void append(LogRecord logRecord);
}
