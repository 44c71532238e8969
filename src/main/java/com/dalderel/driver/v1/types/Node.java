package com.dalderel.driver.v1.types;

import com.dalderel.driver.internal.value.MapValue;
import com.dalderel.driver.v1.Value;

import java.util.Map;

/**
 * A vertex as the server sends it: its id, its type (the one label) and its properties.
 */
public class Node {

    private final long id;
    private final String type;
    private final Map<String, Value> properties;

    public Node(long id, String type, Map<String, Value> properties) {
        this.id = id;
        this.type = type;
        this.properties = properties;
    }

    /**
     * A Long, typed Object as the edge ids of Relationship are.
     */
    public Object id() {
        return id;
    }

    public String type() {
        return type;
    }

    public Map<String, Value> properties() {
        return properties;
    }

    public Map<String, Object> asMap() {
        return new MapValue(properties).asMap();
    }

    @Override
    public String toString() {
        return "(" + id + ":" + type + " " + asMap() + ")";
    }
}
