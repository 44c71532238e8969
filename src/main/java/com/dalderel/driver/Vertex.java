/*
 * Read-only view of a vertex: its numeric id, its type and its properties.
 */
package com.dalderel.driver;

import java.util.Map;

public interface Vertex {

    long id();

    String type();

    Map<String, Object> properties();
}
