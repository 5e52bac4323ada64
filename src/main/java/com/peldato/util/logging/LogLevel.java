package com.peldato.util.logging;

import java.util.logging.Level;

/**
 * Log levels of the library with the java.util.logging level each maps to.
 */
public enum LogLevel {
    TRACE(Level.FINEST), DEBUG(Level.FINE), INFO(Level.INFO), WARN(Level.WARNING), ERROR(Level.SEVERE);

    private final Level level;

    LogLevel(Level level) {
        this.level = level;
    }

    /**
     * @return the java.util.logging level
     */
    public Level getLevel() {
        return level;
    }
}
