/*
 * Starts one server for the whole JVM when the class is first used, and hands out URLs and Graph
 * handles for it.
 */
package com.dalderel.driver;

import standin.StandInServer;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Starts the stand-in server once per test run, on free ports, with the graphs the tests use.
 */
public final class StandIn {

    /**
     * Graphs and their data live as long as the JVM, so every test class shares them.
     */
    public static final StandInServer SERVER = start();

    private StandIn() {
    }

    private static StandInServer start() {
        try {
            StandInServer server = new StandInServer(0, 0, "demo", "batch", "scratch", "walk", "rename", "shared");
            Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
            return server;
        } catch (IOException e) {
            // A static initialiser cannot throw IOException, so it is rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }

    public static String bolt() {
        return "bolt://localhost:" + SERVER.boltPort();
    }

    public static String http() {
        return "http://localhost:" + SERVER.httpPort();
    }

    public static Graph graph(String name) {
        return DaldeRel.driver(bolt(), name);
    }
}
