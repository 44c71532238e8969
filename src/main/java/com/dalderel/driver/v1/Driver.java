/*
 * Keeps idle connections to one server in a thread-safe queue. Sessions borrow one through
 * acquire, which opens a new connection when the queue is empty, and hand it back through release.
 * The total number of open connections has no limit; only the number kept idle does.
 */
package com.dalderel.driver.v1;

import com.dalderel.driver.internal.Connection;

import java.net.URI;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keeps the open connections to one server; a new one is opened when none is idle.
 */
public class Driver implements AutoCloseable {

    /**
     * Once eight connections are idle, any further connection released is closed instead of kept.
     */
    private static final int MAX_IDLE = 8;

    private final URI uri;
    private final AuthToken token;
    private final Config config;
    private final ConcurrentLinkedQueue<Connection> idle = new ConcurrentLinkedQueue<>();

    Driver(URI uri, AuthToken token, Config config) {
        this.uri = uri;
        this.token = token;
        this.config = config;
    }

    public Session session() {
        return new Session(this);
    }

    Connection acquire() {
        Connection connection = idle.poll();
        // No connection opens before the first acquire, so authentication errors first show up on
        // a session's first run.
        return connection != null ? connection : new Connection(uri, token, config);
    }

    void release(Connection connection, boolean reusable) {
        // A connection marked not reusable is always closed, whatever the queue size.
        if (reusable && idle.size() < MAX_IDLE) {
            idle.offer(connection);
        } else {
            connection.close();
        }
    }

    @Override
    public void close() {
        // Closes only the connections idle at the time of the call.
        Connection connection;
        while ((connection = idle.poll()) != null) {
            connection.close();
        }
    }
}
