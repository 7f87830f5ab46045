package gw.logging;

import com.elnovio.logging.LoggingSystemProvider;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.MDC;

/**
 * The TraceabilityUtils is a collection of utility methods to avoid duplication of basic business logic.
 */
public class TraceabilityUtils  {

    /**
     * Gets an MDCContextUpdater that will manage a single traceability ID MDC update
     * @param traceabilityID The traceability ID to update.
     * @return The resulting MDCContextUpdater, which must be managed with a try-with-resources block.
     */
    public static MDCContextUpdater getTraceabilityIDMDCContextUpdater(final String traceabilityID) {
        // The overload adds the traceability key to a copy of this empty set.
        return getTraceabilityIDMDCContextUpdater(traceabilityID, new HashSet<>());
    }
    /**
     * Gets an MDCContextUpdater that will manage a single traceability ID MDC update via key names other than
     * the default TRACEABILITY_ID_KEY.
     * @param traceabilityID The traceability ID to update.
     * @param keyNames The set of key names which can be updated by the returned context updater.
     * @return The resulting MDCContextUpdater, which must be managed with a try-with-resources block.
     */
    public static MDCContextUpdater getTraceabilityIDMDCContextUpdater(final String traceabilityID,
                                                                       final Set<String> keyNames) {
        // The key is added to a copy, so the caller's set is left as it was and may be unmodifiable.
        // The key has to be present before the updater is created, because withMDCKeyValue accepts
        // only keys given at creation. A duplicate add is harmless.
        final Set<String> keys = new HashSet<>(keyNames);
        keys.add(TraceabilityIDConstants.TRACEABILITY_ID_KEY);
        final MDCContextUpdater mdcCtxtUpdater = LoggingSystemProvider.get().getMDCContextUpdater(keys);
        mdcCtxtUpdater.withMDCKeyValue(TraceabilityIDConstants.TRACEABILITY_ID_KEY, traceabilityID);
        // The caller owns the updater and must close it.
        return mdcCtxtUpdater;
    }

    /**
     * Gets an MDCContextUpdater for managing or updating multiple MDC values.
     * @param keys The set of key names which can be updated by the returned context updater.
     * @return The resulting MDCContextUpdater, which must be managed with a try-with-resources block.
     */
    public static MDCContextUpdater getMDCContextUpdater(final Set<String> keys) {
        return LoggingSystemProvider.get().getMDCContextUpdater(keys);
    }

    /**
     * Gets the traceability ID generator implementation.  Every time this method is called, the generator returned is that
     * which is set at the LoggingSystem level.
     * @return The traceability ID generator to use.
     */
    public static TraceabilityIDGenerator getTIDGenerator() {
        // This is looked up on every call, so a generator set later is picked up.
        return LoggingSystemProvider.get().getTraceabilityIDGenerator();
    }

    /**
     * Sets the traceability ID to use for the current thread context.
     * @param traceabilityID A non-null, assumed valid, traceability ID to pair with the current context.
     */
    public static void setTraceabilityID(final String traceabilityID) {
        // This writes straight to the current thread's MDC, outside any MDCContextUpdater. The
        // value stays until removeTraceabilityID is called.
        MDC.put(TraceabilityIDConstants.TRACEABILITY_ID_KEY, traceabilityID);
    }

    /**
     * Gets the traceability ID value for the current thread context.
     * @return The traceability ID value for the current thread context, or null if no value has yet been set.
     */
    public static String getTraceabilityID() {
        // Only the current thread's value is read.
        return MDC.get(TraceabilityIDConstants.TRACEABILITY_ID_KEY);
    }

    /**
     * Removes the traceability ID value from the current thread's MDC context.
     */
    public static void removeTraceabilityID() {
        // Only the current thread's value is cleared.
        MDC.remove(TraceabilityIDConstants.TRACEABILITY_ID_KEY);
    }
}
