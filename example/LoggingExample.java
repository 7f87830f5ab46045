import com.elnovio.logging.LoggingSystem;
import com.elnovio.logging.LoggingSystemProvider;
import gw.logging.LogLevel;
import gw.logging.MDCContextUpdater;
import gw.logging.TraceabilityUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses the library as a caller would: sets a level, adds a LogAppender that prints the records it gets, logs inside a
 * traceability-ID block and prints a global context field.
 */
public class LoggingExample {
    public static void main(final String[] args) {
        final LoggingSystem loggingSystem = LoggingSystemProvider.get();
        final Logger logger = LoggerFactory.getLogger("example");
        loggingSystem.setLevel(logger, LogLevel.INFO);
        loggingSystem.addAppender(logger, logRecord -> System.out.println("appender got " + logRecord.getLevel()
                + " '" + logRecord.getMessage() + "' with MDC " + logRecord.getMDCContextMap()));

        logger.debug("below INFO, so no record");
        try (MDCContextUpdater updater = TraceabilityUtils.getTraceabilityIDMDCContextUpdater("tid-42")) {
            logger.info("order {} placed", 1001);
        }

        loggingSystem.setGlobalContextField("region", "eu-west");
        System.out.println("global context field region = " + loggingSystem.getGlobalContextField("region"));
    }
}
