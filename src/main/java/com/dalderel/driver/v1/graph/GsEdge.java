/*
 * Presents a Relationship as an Edge by forwarding each accessor to it, and keeps the graph it
 * came from alongside.
 */
package com.dalderel.driver.v1.graph;

import com.dalderel.driver.Edge;
import com.dalderel.driver.v1.types.Relationship;

import java.util.Map;

public class GsEdge implements Edge {

    private final Relationship relationship;
    private final GsGraph graph;

    public GsEdge(Relationship relationship, GsGraph graph) {
        this.relationship = relationship;
        this.graph = graph;
    }

    @Override
    public String id() {
        // Relationship keeps its id as a String and hands it out as Object, so this cast holds for
        // any Relationship.
        return (String) relationship.id();
    }

    @Override
    public String type() {
        return relationship.type();
    }

    @Override
    public long fromId() {
        return relationship.startNodeId();
    }

    @Override
    public long toId() {
        return relationship.endNodeId();
    }

    @Override
    public Map<String, Object> properties() {
        // The map is built anew through MapValue on each call.
        return relationship.asMap();
    }

    @Override
    public String toString() {
        return relationship.toString();
    }
}
