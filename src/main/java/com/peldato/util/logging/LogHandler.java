package com.peldato.util.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Hands log messages on to java.util.logging, with one logger per category (for example "ARTES"
 * or "PERF").
 */
public final class LogHandler {

    /** Holds the loggers strongly, so a level configured on one is not lost to garbage collection. */
    private static final Map<String, Logger> LOGGERS = new ConcurrentHashMap<String, Logger>();

    private LogHandler() {
    }

    public static void log(String category, LogLevel level, String message) {
        log(category, level, message, null, null);
    }

    public static void log(String category, LogLevel level, String message, Throwable thrown) {
        log(category, level, message, thrown, null);
    }

    /**
     * Logs the message with its throwable (may be null) and its parameters for {0}-style
     * placeholders (may be null).
     */
    public static void log(String category, LogLevel level, String message, Throwable thrown, Object[] params) {
        Logger logger = LOGGERS.get(category);
        if (logger == null) {
            logger = Logger.getLogger(category);
            LOGGERS.put(category, logger);
        }
        if (!logger.isLoggable(level.getLevel())) {
            return;
        }
        LogRecord record = new LogRecord(level.getLevel(), message);
        record.setLoggerName(category);
        record.setThrown(thrown);
        record.setParameters(params);
        // names the caller as source, not this class
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            if (!frame.getClassName().equals(LogHandler.class.getName())) {
                record.setSourceClassName(frame.getClassName());
                record.setSourceMethodName(frame.getMethodName());
                break;
            }
        }
        logger.log(record);
    }

    /**
     * Logs an error of the "ARTES" category.
     */
    public static void error(String message, Throwable thrown) {
        log("ARTES", LogLevel.ERROR, message, thrown, null);
    }
}
