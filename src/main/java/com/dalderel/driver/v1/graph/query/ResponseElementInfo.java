/*
 * Holds one element of a BFS reply in a mutable bean with plain getters and setters and no checks.
 * Vertex and edge elements share this class, so any field that a given element does not set stays
 * null.
 */
package com.dalderel.driver.v1.graph.query;

import java.util.Map;

/**
 * A vertex or an edge of a BFS result.
 */
public class ResponseElementInfo {

    /**
     * Ids are kept as Strings here, although QueryResult keys its vertices by Long.
     */
    private String elementId;
    private String type;
    private String pk;
    private String fromId;
    private String toId;
    /**
     * This stays null until it is set, and the getter returns the stored map itself.
     */
    private Map<String, Object> edgePropertyMap;

    public String getElementId() {
        return elementId;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getToId() {
        return toId;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    public Map<String, Object> getEdgePropertyMap() {
        return edgePropertyMap;
    }

    public void setEdgePropertyMap(Map<String, Object> edgePropertyMap) {
        this.edgePropertyMap = edgePropertyMap;
    }
}
