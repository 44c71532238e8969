/*
 * Sends each statement over a connection borrowed from the driver for that single run and returns
 * it in finally. A connection goes back to the pool after success or a server failure, and is
 * closed after a lost connection or any other exception.
 */
package com.dalderel.driver.v1;

import com.dalderel.driver.internal.Connection;

/**
 * Runs statements on connections borrowed from its driver; it holds nothing between runs.
 */
public class Session implements AutoCloseable {

    private final Driver driver;

    Session(Driver driver) {
        this.driver = driver;
    }

    public StatementResult run(String statement, Value parameters) {
        Connection connection = driver.acquire();
        // Starts false, so any exception other than DatabaseException releases the connection as
        // not reusable, which closes it.
        boolean reusable = false;
        try {
            StatementResult result = new StatementResult(connection.run(statement, parameters));
            reusable = true;
            return result;
        } catch (com.dalderel.driver.v1.exceptions.DatabaseException e) {
            // A server failure was already acknowledged in Connection.run, so the connection is
            // pooled again; only an I/O loss marks it broken.
            reusable = !connection.isBroken();
            throw e;
        } finally {
            driver.release(connection, reusable);
        }
    }

    @Override
    public void close() {
    }
}
