package gw.logging;

/**
 * This class defines an MDC context updater that should be implemented by each of the concrete logging systems.
 */
public interface MDCContextUpdater extends AutoCloseable { //NOTE: no exception thrown at close, so 'close' doesn't throw one

    /**
     * Updates the internal MDC context map of a key/value pairing.  The key must have been specified at the creation of
     * the MDC context updater (using `getMDCContextUpdater`).
     * @param key A non-null key value (must have been included in the original set of specified keys at creation time).
     * @param value A non-null value (may equal the key).
     * @return The MDC context so that this method can be used in a fluent manner.
     */
    MDCContextUpdater withMDCKeyValue(final String key, final String value);

    /**
     * Allows verifying if the specified key is valid or not.
     * @param name A non-null key to test.
     * @return True if the key is valid, or False.
     */
    boolean isValidKey(final String name);

    /**
     * Return the MDC value set for the given key name.
     * throw an exception if the name is invalid
     * @param name the key name, to retrieve the MDC value
     * @return The MDC value
     */
    String getMDCValue(final String name);

    /**
     * Remove the MDC value set if any for the given name.
     * NOOP if name does not exist
     * You can use this method to clear a TraceabilityID MDC Value
     * @param name the key name, to remove the MDC value
     * @return This MDCContextUpdater class
     */
    MDCContextUpdater removeMDCValueForKey(final String name);

    /**
     * Closes the MDC context updater.  Does not throw a checked exception.
     */
    @Override
    void close();

}
