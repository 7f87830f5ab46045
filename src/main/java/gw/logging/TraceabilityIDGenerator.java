package gw.logging;

import java.util.Optional;

/**
 * Class for generating traceability IDs.
 */
public interface TraceabilityIDGenerator {
    /** Default invalid MDC traceability ID marker that is returned if none is determined */
    String UNDEFINED_TRACEABILITY_ID = "UNDEFINED_TID";

    /**
     * Creates and returns a new traceability ID at a specific point in the product - intended to be overridden if additional
     * information wants to be associated with the traceability ID.  It could be used to associate the traceability ID
     * with the user who triggered the request.
     * @param creationPoint the {@link TraceabilityIDCreationPoint} of the source of this call
     * @param incomingTraceabilityID an incoming traceability ID sent to this product.  If this has a value, the value should
     *                               be incorporated into the new traceability ID value.
     * @return The new traceability ID.
     */
    String withTraceabilityID(final TraceabilityIDCreationPoint creationPoint, final Optional<String> incomingTraceabilityID);
}
