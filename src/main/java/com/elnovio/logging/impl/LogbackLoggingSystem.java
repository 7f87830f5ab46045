/*
 * Runs the LoggingSystem operations directly on one logback LoggerContext. Levels and appenders
 * are read and set on the logback logger with the same name as the SLF4J logger. Configuration is
 * replaced by resetting the context and then running a console or file configurator. Caller
 * LogAppenders are wrapped in an adapter that turns each logback event into a LogRecord; the
 * record holds an SLF4J copy of the event, the formatted text, a stack-trace string and the MDC
 * map. Two pieces of state are shared across calls: the configuration file names, which each reset
 * empties, and the global context fields, which are written both to a map and to the context
 * properties so that a reset can put them back.
 */
package com.elnovio.logging.impl;

import ch.qos.logback.classic.BasicConfigurator;
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.classic.util.DefaultJoranConfigurator;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.status.StatusUtil;
import com.elnovio.logging.LoggingSystem;
import gw.logging.LogAppender;
import gw.logging.LogLevel;
import gw.logging.LogRecord;
import gw.logging.MDCContextUpdater;
import gw.logging.TraceabilityIDGenerator;

import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.event.LoggingEvent;
import org.slf4j.event.SubstituteLoggingEvent;

/**
 * The LoggingSystem over logback's LoggerContext.
 */
public class LogbackLoggingSystem implements LoggingSystem {

    /**
     * Every logger lookup, adapter and configurator in this class is bound to this one context.
     */
    private final LoggerContext loggerContext;

    /** The global context fields, also kept here because a reset of logback clears its context properties */
    private final Map<String, String> globalContextFields = new ConcurrentHashMap<>();

    /** The configuration file(s) logback is configured from now */
    private volatile List<String> configurationFileNames;

    /** Answers the incoming traceability ID when present, else a new random UUID */
    private volatile TraceabilityIDGenerator traceabilityIDGenerator = (creationPoint, incomingTraceabilityID) ->
            incomingTraceabilityID.orElseGet(() -> UUID.randomUUID().toString());

    public LogbackLoggingSystem(final LoggerContext loggerContext) {
        this.loggerContext = loggerContext;
        // The file, if any, that logback's own search found when it configured itself at start-up
        final DefaultJoranConfigurator startUpSearch = new DefaultJoranConfigurator();
        startUpSearch.setContext(loggerContext);
        // The file is found with logback's default search, so it is whatever logback itself would
        // have picked at start-up.
        final URL startUpFile = startUpSearch.findURLOfDefaultConfigurationFile(false);
        // Only a file: URL becomes a name, turned into a path string. No file found, or a resource
        // with another protocol such as one inside a jar, leaves the list empty.
        configurationFileNames = startUpFile == null || !"file".equals(startUpFile.getProtocol()) ? List.of()
                : List.of(Path.of(URI.create(startUpFile.toString())).toString());
    }

    @Override
    public LogLevel getLevel(final Logger logger) {
        // Reads the effective level, so a logger with no level of its own answers with its nearest
        // ancestor's level.
        return toLogLevel(logbackLogger(logger).getEffectiveLevel());
    }

    @Override
    public void setLevel(final Logger logger, final LogLevel level) {
        // Maps by name. Each of LogLevel's five names is also a logback level name, so
        // Level.toLevel matches it rather than falling back to its default. A null level fails at
        // level.name().
        logbackLogger(logger).setLevel(Level.toLevel(level.name()));
    }

    @Override
    public void addAppender(final Logger logger, final LogAppender appender) {
        // The adapter gets the context and is started before it is attached, because AppenderBase
        // drops events while it is not started. Adding the same LogAppender twice attaches two
        // adapters, and each event then reaches it twice.
        final LogAppenderAdapter adapter = new LogAppenderAdapter(appender);
        adapter.setContext(loggerContext);
        adapter.start();
        logbackLogger(logger).addAppender(adapter);
    }

    @Override
    public void removeAppender(final Logger logger, final LogAppender appender) {
        // Matches by identity of the wrapped LogAppender, so a lambda must be the very instance
        // that was added. Every matching adapter on this logger is detached and stopped; appenders
        // on other loggers are left alone.
        final ch.qos.logback.classic.Logger logbackLogger = logbackLogger(logger);
        logbackLogger.iteratorForAppenders().forEachRemaining(attached -> {
            if (attached instanceof LogAppenderAdapter adapter && adapter.appender == appender) {
                logbackLogger.detachAppender(adapter);
                adapter.stop();
            }
        });
    }

    @Override
    public void configureConsoleOnly(final LogLevel level) {
        // The reset drops all existing appenders. BasicConfigurator then attaches one console
        // appender to the root, and the level is set on the root only, so other loggers inherit
        // it.
        reset();
        final BasicConfigurator consoleConfigurator = new BasicConfigurator();
        consoleConfigurator.setContext(loggerContext);
        consoleConfigurator.configure(loggerContext);
        setLevel(loggerContext.getLogger(Logger.ROOT_LOGGER_NAME), level);
    }

    @Override
    public void configureFromFile(final Path logConfigurationFile) throws Exception {
        // The time is taken before the reset, so the status check below looks only at messages
        // logback records during this call.
        final long start = System.currentTimeMillis();
        reset();
        final JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(loggerContext);
        configurator.doConfigure(logConfigurationFile.toFile());
        // The name is recorded only once doConfigure returns. If doConfigure throws, the list
        // stays empty from the reset. If the status check then throws, the file stays listed.
        configurationFileNames = List.of(logConfigurationFile.toString());
        // Some configuration errors are only recorded as logback status messages and are not
        // thrown; this check turns them into an exception.
        if (!new StatusUtil(loggerContext).isErrorFree(start)) {
            throw new JoranException("logback reported errors while configuring from " + logConfigurationFile);
        }
    }

    @Override
    public List<String> getConfigurationFileNames() {
        // The list is an immutable List.of value that is replaced as a whole, so callers cannot
        // change it.
        return configurationFileNames;
    }

    @Override
    public Iterable<String> getAllLoggerNames() {
        // A snapshot of the loggers logback has created so far, ROOT included.
        return loggerContext.getLoggerList().stream().map(ch.qos.logback.classic.Logger::getName).toList();
    }

    @Override
    public Collection<Path> getLogDirectories() {
        // A LinkedHashSet keeps the first-seen order and drops duplicates. An appender attached to
        // several loggers is met more than once but is kept once.
        final Set<Path> directories = new LinkedHashSet<>();
        forEachAppender(appender -> {
            // A rolling appender is also a FileAppender. The test shows that with only a
            // fileNamePattern it still reports a file under the pattern's directory.
            if (appender instanceof FileAppender<?> fileAppender && fileAppender.getFile() != null) {
                directories.add(Path.of(fileAppender.getFile()).toAbsolutePath().getParent());
            }
        });
        return directories;
    }

    @Override
    public void reInitializeConsoleAppenders() {
        // Stopping and starting each console appender makes it take up the current System.out or
        // System.err again; the test checks this after System.setOut.
        forEachAppender(appender -> {
            if (appender instanceof ConsoleAppender) {
                appender.stop();
                appender.start();
            }
        });
    }

    @Override
    public MDCContextUpdater getMDCContextUpdater(final Set<String> keys) {
        // A new updater on each call. It records the calling thread's MDC values at creation, so
        // it belongs on the thread that uses and closes it.
        return new LogbackMDCContextUpdater(keys);
    }

    @Override
    public TraceabilityIDGenerator getTraceabilityIDGenerator() {
        return traceabilityIDGenerator;
    }

    @Override
    public void setTraceabilityIDGenerator(final TraceabilityIDGenerator traceabilityIDGenerator) {
        this.traceabilityIDGenerator = traceabilityIDGenerator;
    }

    @Override
    public String setGlobalContextField(final String key, final String value) {
        // The context property lets logback patterns such as %property read the value. The map
        // lets a reset restore it and gives the previous value, which is null on the first set.
        loggerContext.putProperty(key, value);
        return globalContextFields.put(key, value);
    }

    @Override
    public String getGlobalContextField(final String key) {
        // Reads only the map, so a property set directly on the context is not seen here.
        return globalContextFields.get(key);
    }

    /** The LogLevel of the same name, or null for a logback level that LogLevel has no name for (OFF, ALL) */
    private static LogLevel toLogLevel(final Level level) {
        // The levels left after OFF and ALL have levelStr names that match LogLevel constants, so
        // valueOf finds them.
        return level == Level.OFF || level == Level.ALL ? null : LogLevel.valueOf(level.levelStr);
    }

    private ch.qos.logback.classic.Logger logbackLogger(final Logger logger) {
        // Looks up by name, so the SLF4J logger need not be a logback one. getLogger creates the
        // logback logger if it does not exist yet.
        return loggerContext.getLogger(logger.getName());
    }

    /** Resets logback, leaving it with no configuration file, then puts the global context fields back */
    private void reset() {
        // The reset removes appenders and also the context properties, hence the restore below.
        loggerContext.reset();
        configurationFileNames = List.of();
        // Restored so that %property patterns in the next configuration still resolve, as the
        // tenant test shows.
        globalContextFields.forEach(loggerContext::putProperty);
    }

    private void forEachAppender(final Consumer<Appender<ILoggingEvent>> action) {
        // Visits each appender of each logger, so one appender shared by two loggers is visited
        // twice.
        loggerContext.getLoggerList().forEach(logger -> logger.iteratorForAppenders().forEachRemaining(action));
    }

    /** Hands each event that reaches the logger it is attached to on to a LogAppender */
    private static final class LogAppenderAdapter extends AppenderBase<ILoggingEvent> {

        private final LogAppender appender;

        private LogAppenderAdapter(final LogAppender appender) {
            this.appender = appender;
        }

        @Override
        protected void append(final ILoggingEvent event) {
            // The SLF4J copy keeps the raw template and arguments beside the formatted text. For
            // example, "{} failed {} times" with [job, 3] sits next to "job failed 3 times".
            final SubstituteLoggingEvent slf4jEvent = new SubstituteLoggingEvent();
            slf4jEvent.setLevel(org.slf4j.event.Level.valueOf(event.getLevel().levelStr));
            slf4jEvent.setLoggerName(event.getLoggerName());
            slf4jEvent.setMessage(event.getMessage());
            slf4jEvent.setArgumentArray(event.getArgumentArray());
            slf4jEvent.setThreadName(event.getThreadName());
            slf4jEvent.setTimeStamp(event.getTimeStamp());
            // Only a ThrowableProxy gives back the live throwable. Any other proxy leaves the
            // SLF4J throwable unset, while the stack-trace string below is still built.
            if (event.getThrowableProxy() instanceof ThrowableProxy throwableProxy) {
                slf4jEvent.setThrowable(throwableProxy.getThrowable());
            }
            final String stackTrace = event.getThrowableProxy() == null ? null
                    : ThrowableProxyUtil.asString(event.getThrowableProxy());
            // The MDC map is the one logback captured with the event, so a key removed after the
            // log call is still in the record.
            appender.append(new LogbackLogRecord(toLogLevel(event.getLevel()),
                    event.getFormattedMessage(), stackTrace, slf4jEvent, event.getMDCPropertyMap()));
        }
    }

    /** A LogRecord whose components are read through the LogRecord getters they are named after */
    private record LogbackLogRecord(LogLevel getLevel, String getMessage, String getThrowable, LoggingEvent getEvent,
                                    Map<String, String> getMDCContextMap) implements LogRecord {
    }
}
