/*
 * Presents a Node as a Vertex by forwarding id, type, properties and text to it, and keeps the
 * graph alongside.
 */
package com.dalderel.driver.v1.graph;

import com.dalderel.driver.Vertex;
import com.dalderel.driver.v1.types.Node;

import java.util.Map;

public class GsVertex implements Vertex {

    private final Node node;
    private final GsGraph graph;

    public GsVertex(Node node, GsGraph graph) {
        this.node = node;
        this.graph = graph;
    }

    @Override
    public long id() {
        // Node.id() boxes its long field as a Long, so the cast and the unboxing succeed.
        return (Long) node.id();
    }

    @Override
    public String type() {
        return node.type();
    }

    @Override
    public Map<String, Object> properties() {
        return node.asMap();
    }

    @Override
    public String toString() {
        return node.toString();
    }
}
