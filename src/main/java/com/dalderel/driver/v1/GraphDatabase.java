/*
 * Entry point that builds a Driver; no connection opens until a session runs a statement.
 */
package com.dalderel.driver.v1;

import java.net.URI;

public final class GraphDatabase {

    private GraphDatabase() {
    }

    public static Driver driver(URI uri, AuthToken token, Config config) {
        return new Driver(uri, token, config);
    }
}
