/*
 * Keeps an edge exactly as the server sent it, immutable after construction, with its end vertices
 * as long ids and its properties as driver values.
 */
package com.dalderel.driver.v1.types;

import com.dalderel.driver.internal.value.MapValue;
import com.dalderel.driver.v1.Value;

import java.util.Map;

/**
 * An edge as the server sends it; its id is a String of the form fromId_toId_n.
 */
public class Relationship {

    private final String id;
    private final long startNodeId;
    private final long endNodeId;
    private final String type;
    private final Map<String, Value> properties;

    public Relationship(String id, long startNodeId, long endNodeId, String type,
                        Map<String, Value> properties) {
        this.id = id;
        this.startNodeId = startNodeId;
        this.endNodeId = endNodeId;
        this.type = type;
        this.properties = properties;
    }

    /**
     * Returned as Object to mirror Node.id(); GsEdge casts it back to String.
     */
    public Object id() {
        return id;
    }

    public long startNodeId() {
        return startNodeId;
    }

    public long endNodeId() {
        return endNodeId;
    }

    public String type() {
        return type;
    }

    public Map<String, Value> properties() {
        return properties;
    }

    /**
     * A new MapValue is built on each call, and toString goes through this method too.
     */
    public Map<String, Object> asMap() {
        return new MapValue(properties).asMap();
    }

    @Override
    public String toString() {
        // Square brackets set an edge apart from Node's parentheses: id 3_5_0 of type knows prints
        // as [3_5_0:knows, then the property map, then ].
        return "[" + id + ":" + type + " " + asMap() + "]";
    }
}
