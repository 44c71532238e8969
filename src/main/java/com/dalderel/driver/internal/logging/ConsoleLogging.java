package com.dalderel.driver.internal.logging;

import java.util.logging.Level;

/**
 * Writes what the driver logs to the console, from the given level up; Level.OFF writes nothing.
 */
public class ConsoleLogging {

    private final Level level;

    public ConsoleLogging(Level level) {
        this.level = level;
    }

    public void log(Level at, String message) {
        if (level != Level.OFF && at.intValue() >= level.intValue()) {
            System.err.println("[" + at + "] " + message);
        }
    }
}
