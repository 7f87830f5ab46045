package gw.logging;

/**
 * TRACEABILITY_ID_KEY is the MDC key TraceabilityUtils reads, writes and removes.
 */
public interface TraceabilityIDConstants {

    /** This is the key used to lookup the traceability ID from the MDC context */
    String TRACEABILITY_ID_KEY = "traceabilityID";

    /** This is a http header that can be used to trace a request across microservices */
    String TRACEABILITY_ID_HEADER = "X-Correlation-ID";
}
