package gw.logging;

/**
 * These enums identify the possible creation points for traceability IDs.
 */
public enum TraceabilityIDCreationPoint
{
    /** The default creation point */
    DEFAULT,
    /** The creation point for a web UI request */
    WEB_UI,
    /** The creation point for a web services request */
    WEB_SERVICE,
    /** The creation point for outbound messages when an ID is formed after preprocessing by the messaging plugin */
    OUTBOUND_MESSAGE_DISTRIBUTED_PREPROCESS,
    /** The creation point for outbound messages when an ID is created in the beforeSend plugin method */
    OUTBOUND_MESSAGE_BEFORE_SEND,
    /** The creation point for outbound messages when an ID is assigned at send time or in afterSend */
    OUTBOUND_MESSAGE_SEND_AND_AFTERSEND,
    /** The creation point for reply messages */
    OUTBOUND_MESSAGE_REPLY,
    /** The creation point for inbound integration file processing */
    INBOUND_INTEGRATION_FILE,
    /** The creation point for inbound integration jms message processing */
    INBOUND_INTEGRATION_JMS,
    /** The creation point for inbound integration custom transport processing */
    INBOUND_INTEGRATION_CUSTOM,
    /** The creation point for when a REST service receives a request */
    REST;

    /**
     * Returns the enum constant whose name matches the parameter value, ignoring case.
     * @param creationPoint the name of the creation point as sent in an HTTP header or elsewhere.
     *   This value should be a string representation of what you desire
     *   to have converted to a TraceabilityIDCreationPoint
     * @return An instance of the TraceabilityIDCreationPoint enum depending
     *   on the string argument parsed
     * @throws IllegalArgumentException if no matching creation point exists (including for null)
     */
    public static TraceabilityIDCreationPoint fromString(String creationPoint)
            throws IllegalArgumentException
    {
        // Null is mapped to an empty name so that valueOf throws IllegalArgumentException, as
        // documented, rather than the NullPointerException it gives for null. Case is folded but
        // whitespace is not trimmed, so "rest" and "Web_Ui" match while " REST" throws.
        return valueOf(creationPoint == null ? "" : creationPoint.toUpperCase());
    }
}
