/*
 * Tests MDC updaters, traceability ID generators and traceability blocks through TraceabilityUtils
 * and the shared LoggingSystem. All the MDC work happens on the test thread's MDC, and the first
 * test clears it at the end.
 */
package gw.logging;

import static org.junit.jupiter.api.Assertions.*;

import com.elnovio.logging.LoggingSystem;
import com.elnovio.logging.LoggingSystemProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

class TraceabilityUtilsTest {

    private final LoggingSystem loggingSystem = LoggingSystemProvider.get();

    @Test
    void mdcContextUpdaterAllowsOnlyItsKeysAndRestoresOuterValues() {
        // outer has a value before the updater exists, so closing must put it back. inner has
        // none, so closing must remove it.
        MDC.put("outer", "before");
        try (MDCContextUpdater updater = TraceabilityUtils.getMDCContextUpdater(Set.of("outer", "inner"))) {
            assertTrue(updater.isValidKey("inner"));
            assertFalse(updater.isValidKey("other"));
            assertThrows(IllegalArgumentException.class, () -> updater.withMDCKeyValue("other", "x"));
            assertThrows(IllegalArgumentException.class, () -> updater.getMDCValue("other"));
            updater.withMDCKeyValue("outer", "changed").withMDCKeyValue("inner", "set");
            // The nested updater records inner as set, and restores that value on close, as the
            // check after its block shows.
            try (MDCContextUpdater nested = loggingSystem.getMDCContextUpdater(Set.of("inner"))) {
                nested.withMDCKeyValue("inner", "nested");
                assertEquals("nested", updater.getMDCValue("inner"));
            }
            assertEquals("set", MDC.get("inner"));
            MDC.put("other", "kept");
            // Removing a key the updater was not given is ignored instead of thrown, unlike put
            // and get, so other keeps its value.
            updater.removeMDCValueForKey("inner").removeMDCValueForKey("other");
            assertNull(updater.getMDCValue("inner"));
            assertEquals("kept", MDC.get("other"));
        }
        assertEquals("before", MDC.get("outer"));
        assertNull(MDC.get("inner"));
        MDC.clear();
    }

    @Test
    void generatorKeepsAnIncomingIdOrMakesOneUntilReplaced() {
        final TraceabilityIDGenerator defaultGenerator = loggingSystem.getTraceabilityIDGenerator();
        assertEquals("in", defaultGenerator.withTraceabilityID(TraceabilityIDCreationPoint.REST, Optional.of("in")));
        // UUID.fromString throws unless the default generator made a well-formed UUID string.
        UUID.fromString(defaultGenerator.withTraceabilityID(TraceabilityIDCreationPoint.DEFAULT, Optional.empty()));
        try {
            // The generator is restored in finally, so other tests get the default. The WEB_UI-1
            // result shows TraceabilityUtils reads the generator from this LoggingSystem.
            loggingSystem.setTraceabilityIDGenerator((creationPoint, incoming) -> creationPoint + "-1");
            assertEquals("WEB_UI-1", TraceabilityUtils.getTIDGenerator()
                    .withTraceabilityID(TraceabilityIDCreationPoint.WEB_UI, Optional.empty()));
        } finally {
            loggingSystem.setTraceabilityIDGenerator(defaultGenerator);
        }
    }

    @Test
    void traceabilityIdIsInTheMdcOfRecordsLoggedInsideItsBlock() {
        final Logger logger = LoggerFactory.getLogger("traceability");
        loggingSystem.setLevel(logger, LogLevel.INFO);
        final List<LogRecord> records = new ArrayList<>();
        loggingSystem.addAppender(logger, records::add);
        // The record logged inside the block carries tid-1. The one logged after both blocks has
        // no ID, because closing removed it.
        try (MDCContextUpdater updater = TraceabilityUtils.getTraceabilityIDMDCContextUpdater("tid-1")) {
            logger.info("inside");
        }
        // The overload also allows extra keys. user is removed on close, as the last check shows.
        try (MDCContextUpdater updater = TraceabilityUtils.getTraceabilityIDMDCContextUpdater("tid-2",
                Set.of("user"))) {
            updater.withMDCKeyValue("user", "bob");
            assertEquals("tid-2", TraceabilityUtils.getTraceabilityID());
        }
        logger.info("outside");
        assertEquals("tid-1", records.get(0).getMDCContextMap().get(TraceabilityIDConstants.TRACEABILITY_ID_KEY));
        assertNull(records.get(1).getMDCContextMap().get(TraceabilityIDConstants.TRACEABILITY_ID_KEY));

        TraceabilityUtils.setTraceabilityID("tid-3");
        assertEquals("tid-3", TraceabilityUtils.getTraceabilityID());
        TraceabilityUtils.removeTraceabilityID();
        assertNull(TraceabilityUtils.getTraceabilityID());
        assertNull(MDC.get("user"));
    }

    @Test
    void creationPointNamesFoldCaseAndRejectNullOrUnknown() {
        // Case is folded, but the leading space in " REST" is not trimmed, so that name is
        // rejected like null.
        assertEquals(TraceabilityIDCreationPoint.WEB_UI, TraceabilityIDCreationPoint.fromString("Web_Ui"));
        assertThrows(IllegalArgumentException.class, () -> TraceabilityIDCreationPoint.fromString(null));
        assertThrows(IllegalArgumentException.class, () -> TraceabilityIDCreationPoint.fromString(" REST"));
    }
}
