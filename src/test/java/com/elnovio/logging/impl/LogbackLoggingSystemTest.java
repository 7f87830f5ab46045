/*
 * Tests the logback LoggingSystem through the provider's shared instance and the LoggerContext
 * behind SLF4J. It checks levels, appenders, console and file configuration, console
 * re-initializing and global context fields. All tests change one process-wide logback context,
 * and some reset it, so each test sets the levels and configuration it relies on and uses its own
 * logger names.
 */
package com.elnovio.logging.impl;

import static org.junit.jupiter.api.Assertions.*;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.ConsoleAppender;
import com.elnovio.logging.LoggingSystem;
import com.elnovio.logging.LoggingSystemProvider;
import gw.logging.LogAppender;
import gw.logging.LogLevel;
import gw.logging.LogRecord;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

class LogbackLoggingSystemTest {

    /**
     * Both are shared by every test instance, since the provider and SLF4J each answer with one
     * object.
     */
    private final LoggingSystem loggingSystem = LoggingSystemProvider.get();
    private final LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

    @Test
    void providerAnswersOneLogbackSystem() {
        // assertSame on a second get shows the provider keeps one instance.
        assertInstanceOf(LogbackLoggingSystem.class, loggingSystem);
        assertSame(loggingSystem, LoggingSystemProvider.get());
    }

    @Test
    void levelIsOwnOrInheritedAndNullForOff() {
        final Logger parent = LoggerFactory.getLogger("levels");
        final Logger child = LoggerFactory.getLogger("levels.child");
        loggingSystem.setLevel(parent, LogLevel.WARN);
        assertEquals(ch.qos.logback.classic.Level.WARN, loggerContext.getLogger("levels").getLevel());
        // The child has no level of its own, so it reads the parent's WARN through the effective
        // level.
        assertEquals(LogLevel.WARN, loggingSystem.getLevel(child));
        loggingSystem.setLevel(child, LogLevel.TRACE);
        assertEquals(LogLevel.TRACE, loggingSystem.getLevel(child));
        // OFF is set through logback because LogLevel has no OFF; getLevel then answers null.
        loggerContext.getLogger("levels").setLevel(ch.qos.logback.classic.Level.OFF);
        assertNull(loggingSystem.getLevel(parent));
    }

    @Test
    void appenderGetsRecordsOfTheLoggerAndItsChildrenUntilRemoved() {
        final Logger parent = LoggerFactory.getLogger("appenders");
        final Logger child = LoggerFactory.getLogger("appenders.child");
        loggingSystem.setLevel(parent, LogLevel.DEBUG);
        final List<LogRecord> records = new ArrayList<>();
        final List<LogRecord> kept = new ArrayList<>();
        final LogAppender appender = records::add;
        loggingSystem.addAppender(parent, appender);
        // A second appender on the same logger shows that removing one leaves the other attached.
        loggingSystem.addAppender(parent, kept::add);

        MDC.put("user", "ann");
        // The trailing exception has no placeholder left, so SLF4J takes it as the throwable. The
        // message is formatted from two arguments, and the arguments list holds only job and 3.
        child.warn("{} failed {} times", "job", 3, new IllegalStateException("boom"));
        // The key is removed after logging to show the record kept the MDC captured at log time.
        MDC.remove("user");
        // TRACE is below the DEBUG set on the parent, so this adds no record.
        child.trace("below the level");

        final LogRecord logRecord = records.get(0);
        assertEquals(1, records.size());
        assertEquals(LogLevel.WARN, logRecord.getLevel());
        assertEquals("job failed 3 times", logRecord.getMessage());
        assertTrue(logRecord.getThrowable().startsWith("java.lang.IllegalStateException: boom"));
        assertEquals("ann", logRecord.getMDCContextMap().get("user"));
        assertEquals(org.slf4j.event.Level.WARN, logRecord.getEvent().getLevel());
        assertEquals("appenders.child", logRecord.getEvent().getLoggerName());
        assertEquals("{} failed {} times", logRecord.getEvent().getMessage());
        assertEquals(List.of("job", 3), logRecord.getEvent().getArguments());
        assertEquals(Thread.currentThread().getName(), logRecord.getEvent().getThreadName());
        assertEquals("boom", logRecord.getEvent().getThrowable().getMessage());
        assertTrue(logRecord.getEvent().getTimeStamp() > 0);

        loggingSystem.removeAppender(parent, appender);
        // After the removal only kept gets this INFO. Its first record was the WARN, so index 1 is
        // this one, and it has no throwable.
        parent.info("no exception");
        assertEquals(1, records.size());
        assertNull(kept.get(1).getThrowable());
    }

    @Test
    void consoleOnlyLeavesOneRootConsoleAppenderAtTheLevel() {
        // This resets the context, so afterwards the file names and log directories are empty; a
        // console appender is not a FileAppender.
        loggingSystem.configureConsoleOnly(LogLevel.ERROR);
        final ch.qos.logback.classic.Logger root = loggerContext.getLogger(Logger.ROOT_LOGGER_NAME);
        final List<Object> appenders = new ArrayList<>();
        root.iteratorForAppenders().forEachRemaining(appenders::add);
        assertEquals(1, appenders.size());
        assertInstanceOf(ConsoleAppender.class, appenders.get(0));
        assertEquals(LogLevel.ERROR, loggingSystem.getLevel(LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)));
        assertEquals(List.of(), loggingSystem.getConfigurationFileNames());
        assertTrue(loggingSystem.getLogDirectories().isEmpty());
    }

    @Test
    void fileConfigurationIsListedWithItsLoggersAndLogDirectories(@TempDir final Path dir) throws Exception {
        // Set before configuring, so the reset inside configureFromFile must restore it for
        // %property{tenant} to print acme.
        loggingSystem.setGlobalContextField("tenant", "acme");
        final Path file = dir.resolve("logback.xml");
        // F writes a/app.log. R has only a time-based fileNamePattern under b. R is attached both
        // to configured and to root, so its directory must still appear once.
        Files.writeString(file, "<configuration>"
                + "<appender name='F' class='ch.qos.logback.core.FileAppender'><file>" + dir.resolve("a/app.log")
                + "</file><encoder><pattern>%property{tenant} %msg%n</pattern></encoder></appender>"
                + "<appender name='R' class='ch.qos.logback.core.rolling.RollingFileAppender'>"
                + "<rollingPolicy class='ch.qos.logback.core.rolling.TimeBasedRollingPolicy'><fileNamePattern>"
                + dir.resolve("b/r.%d.log") + "</fileNamePattern></rollingPolicy>"
                + "<encoder><pattern>%msg%n</pattern></encoder></appender>"
                + "<logger name='configured' level='INFO'><appender-ref ref='R'/></logger>"
                + "<root level='INFO'><appender-ref ref='F'/><appender-ref ref='R'/></root></configuration>");
        loggingSystem.configureFromFile(file);

        LoggerFactory.getLogger("configured").info("hello");
        // configured has no appender writing to a/app.log, so the line gets there through the
        // root's F; this holds because the logger stays additive.
        assertEquals("acme hello", Files.readString(dir.resolve("a/app.log")).trim());
        assertEquals(List.of(file.toString()), loggingSystem.getConfigurationFileNames());
        assertEquals(List.of(dir.resolve("a"), dir.resolve("b")), List.copyOf(loggingSystem.getLogDirectories()));
        final List<String> names = new ArrayList<>();
        loggingSystem.getAllLoggerNames().forEach(names::add);
        assertTrue(names.containsAll(List.of("ROOT", "configured")));
    }

    @Test
    void fileConfigurationThatLogbackCannotUseThrows(@TempDir final Path dir) throws Exception {
        // Covers a missing file, unbalanced XML and an unknown appender class. Each must come out
        // as an exception, whether doConfigure throws it or the status check raises it.
        assertThrows(Exception.class, () -> loggingSystem.configureFromFile(dir.resolve("missing.xml")));
        final Path malformed = Files.writeString(dir.resolve("malformed.xml"), "<configuration><root>");
        assertThrows(Exception.class, () -> loggingSystem.configureFromFile(malformed));
        final Path unknownClass = Files.writeString(dir.resolve("unknown.xml"),
                "<configuration><appender name='X' class='no.such.Appender'/>"
                + "<root><appender-ref ref='X'/></root></configuration>");
        assertThrows(Exception.class, () -> loggingSystem.configureFromFile(unknownClass));
    }

    @Test
    void consoleAppendersWriteToTheCurrentSystemOutAfterReInitializing() {
        loggingSystem.configureConsoleOnly(LogLevel.INFO);
        final PrintStream out = System.out;
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // System.out is swapped before re-initializing and restored in finally, so later output
        // goes back to the real stream.
        try {
            System.setOut(new PrintStream(captured, true));
            loggingSystem.reInitializeConsoleAppenders();
            LoggerFactory.getLogger("console").info("to the new stream");
        } finally {
            System.setOut(out);
        }
        assertTrue(captured.toString().contains("to the new stream"));
    }

    @Test
    void globalContextFieldsAreSharedAcrossThreadsAndResets() throws Exception {
        // The first set answers null because there was no earlier value; the second answers the
        // replaced eu.
        assertNull(loggingSystem.setGlobalContextField("region", "eu"));
        assertEquals("eu", loggingSystem.setGlobalContextField("region", "us"));
        // Reading on another thread shows the fields are shared and not kept per thread.
        assertEquals("us", CompletableFuture.supplyAsync(() -> loggingSystem.getGlobalContextField("region")).get());
        loggingSystem.configureConsoleOnly(LogLevel.INFO);
        // After the reset inside configureConsoleOnly, the context property holds the field again.
        assertEquals("us", loggerContext.getProperty("region"));
        assertNull(loggingSystem.getGlobalContextField("unset"));
    }
}
