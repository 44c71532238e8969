/*
 * Driver settings changed in place by chained setters; toConfig returns the same object, so a
 * Config shared by several drivers changes for all of them.
 */
package com.dalderel.driver.v1;

import com.dalderel.driver.internal.logging.ConsoleLogging;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Driver settings: Config.build().withConnectionTimeout(..).withLogging(..).toConfig().
 */
public class Config {

    /**
     * Five seconds by default, that is 5000 ms, and Connection clamps it into int range.
     */
    private long connectionTimeoutMillis = TimeUnit.SECONDS.toMillis(5);
    /**
     * Logging writes nothing until withLogging sets a level.
     */
    private ConsoleLogging logging = new ConsoleLogging(Level.OFF);

    public static Config build() {
        return new Config();
    }

    public Config withConnectionTimeout(long value, TimeUnit unit) {
        // For example, withConnectionTimeout(2, TimeUnit.SECONDS) stores 2000.
        this.connectionTimeoutMillis = unit.toMillis(value);
        return this;
    }

    public Config withLogging(ConsoleLogging logging) {
        this.logging = logging;
        return this;
    }

    public Config toConfig() {
        return this;
    }

    public long connectionTimeoutMillis() {
        return connectionTimeoutMillis;
    }

    public ConsoleLogging logging() {
        return logging;
    }
}
