package com.elnovio.logging;

import com.elnovio.logging.impl.StaticLoggingSystemBinder;

/**
 * This provides the static method for retrieving the instance of the LoggingSystem
 */
public final class LoggingSystemProvider {

    /**
     * Non-instantiable class for static method
     */
    private LoggingSystemProvider() {
    }

    /**
     * Gets the current logging system singleton.  Must be prepared for the possibility of a failure.
     * @return The currently configured logging system, based on bindings coming from the implementation
     *         classpath.
     */
    public static LoggingSystem get() {
        // Each call asks the binder again and adds no caching, so any failure the binder raises
        // reaches the caller.
        return StaticLoggingSystemBinder.getLoggingSystem();
    }
}
