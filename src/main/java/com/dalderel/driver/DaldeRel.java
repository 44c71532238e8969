/*
 * Builds a Graph for a named graph, or a bare Driver, from a URL or URI and optional credentials.
 * Each Graph-returning call creates a driver with a fixed config, lists the server's graph names
 * by running the getGraphs method statement through a session, and wraps the driver in a GsGraph
 * only when the requested name is among them. Otherwise it throws NO_GRAPH. The connect method
 * skips the graph check and returns the driver itself.
 */
package com.dalderel.driver;

import com.dalderel.bolt.message.graph.GraphMethod;
import com.dalderel.driver.internal.logging.ConsoleLogging;
import com.dalderel.driver.v1.AuthToken;
import com.dalderel.driver.v1.AuthTokens;
import com.dalderel.driver.v1.Config;
import com.dalderel.driver.v1.Driver;
import com.dalderel.driver.v1.GraphDatabase;
import com.dalderel.driver.v1.Session;
import com.dalderel.driver.v1.StatementResult;
import com.dalderel.driver.v1.Values;
import com.dalderel.driver.v1.exceptions.DatabaseException;
import com.dalderel.driver.v1.graph.GsGraph;

import java.net.URI;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.stream.Collectors;

public class DaldeRel {

    /**
     * Prefix that graphs joins to a GraphMethod constant's name to form the statement text it runs
     * in place of a query.
     */
    private static final String VOID = "~void->";

    public static Graph driver(String url, String graph) {
        return newInstance(URI.create(url), graph, AuthTokens.none());
    }

    /**
     * The single auth string goes to AuthTokens.basic as one argument rather than as a username
     * and password pair.
     */
    public static Graph driver(String url, String graph, String auth) {
        return newInstance(URI.create(url), graph, AuthTokens.basic(auth));
    }

    public static Graph driver(URI uri, String graph) {
        return newInstance(uri, graph, AuthTokens.none());
    }

    public static Graph driver(String url, String graph, String username, String password) {
        return newInstance(URI.create(url), graph, AuthTokens.basic(username, password));
    }

    /**
     * No graph lookup happens here; the caller gets the raw driver and is responsible for closing
     * it.
     */
    public static Driver connect(String url, String username, String password) {
        return newInstance(URI.create(url), AuthTokens.basic(username, password));
    }

    public static Graph driver(URI uri, String graph, String username, String password) {
        return newInstance(uri, graph, AuthTokens.basic(username, password));
    }

    /**
     * Reuses a driver the caller already owns, and on NO_GRAPH or a failed listing it leaves that
     * driver open, unlike newInstance.
     */
    public static Graph driver(Driver driver, String graph) {
        Collection<String> graphs = graphs(driver);
        if (graphs.contains(graph)) {
            return new GsGraph(graph, driver);
        } else {
            throw new DatabaseException("NO_GRAPH", "The database was not created: " + graph);
        }
    }

    /**
     * Opens and closes a session per call and reads the first column of each row as a string.
     * Results go into a set, so duplicate names collapse and order is not kept.
     */
    public static Collection<String> graphs(Driver driver) {
        try (Session session = driver.session()) {
            StatementResult run = session.run(VOID + GraphMethod.getGraphs.name(), Values.EmptyMap);
            return run.list().stream().map(e -> e.get(0).asString()).collect(Collectors.toSet());
        }
    }

    private static Driver driver(URI uri, AuthToken token) {
        // Connection timeout is Integer.MAX_VALUE milliseconds and console logging is set to
        // Level.OFF, so driver log output is silenced.
        Config config = Config.build()
                .withConnectionTimeout(Integer.MAX_VALUE, TimeUnit.MILLISECONDS)
                .withLogging(new ConsoleLogging(Level.OFF))
                .toConfig();
        return GraphDatabase.driver(uri, token, config);
    }

    /**
     * Every call builds a new driver and lists graphs through it before returning. An unknown
     * graph name throws NO_GRAPH; then, or when listing fails, the driver is closed.
     */
    private static Graph newInstance(URI uri, String graph, AuthToken token) {
        Driver driver = driver(uri, token);
        try {
            Collection<String> graphs = graphs(driver);
            if (graphs.contains(graph)) {
                return new GsGraph(graph, driver);
            } else {
                throw new DatabaseException("NO_GRAPH", "The database was not created: " + graph);
            }
        } catch (RuntimeException e) {
            // No GsGraph was built to take this driver, so it is closed here before the exception
            // propagates.
            driver.close();
            throw e;
        }
    }

    private static Driver newInstance(URI uri, AuthToken token) {
        return driver(uri, token);
    }

}
