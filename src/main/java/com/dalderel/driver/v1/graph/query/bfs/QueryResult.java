/*
 * Holds a BFS outcome in one of two shapes chosen by the constructor: counts only, or the reached
 * vertices, edges and super nodes. Only the counts have setters. A result built from the sets
 * therefore starts with both counts at 0 until they are set, while a counts-only result keeps all
 * three collections null.
 */
package com.dalderel.driver.v1.graph.query.bfs;

import com.dalderel.driver.v1.graph.query.ResponseElementInfo;

import java.util.List;
import java.util.Map;

/**
 * What a BFS reached: the counts and, unless only the counts were asked for, the vertices by id,
 * the edges by id and the super nodes.
 */
public class QueryResult {

    private long vertexCount;
    private long edgeCount;
    /**
     * Vertices are keyed by their id as a Long, while edgeSet is keyed by the edge id String.
     */
    private Map<Long, ResponseElementInfo> vertexSet;
    private Map<String, ResponseElementInfo> edgeSet;
    private List<Long> superNodeSet;

    public QueryResult(long vertexCount, long edgeCount) {
        this.vertexCount = vertexCount;
        this.edgeCount = edgeCount;
    }

    public QueryResult(Map<Long, ResponseElementInfo> vertexSet,
                       Map<String, ResponseElementInfo> edgeSet, List<Long> superNodeSet) {
        this.vertexSet = vertexSet;
        this.edgeSet = edgeSet;
        this.superNodeSet = superNodeSet;
    }

    public long getVertexCount() {
        return vertexCount;
    }

    public void setVertexCount(long vertexCount) {
        this.vertexCount = vertexCount;
    }

    public long getEdgeCount() {
        return edgeCount;
    }

    public void setEdgeCount(long edgeCount) {
        this.edgeCount = edgeCount;
    }

    public Map<Long, ResponseElementInfo> getVertexSet() {
        return vertexSet;
    }

    public Map<String, ResponseElementInfo> getEdgeSet() {
        return edgeSet;
    }

    public List<Long> getSuperNodeSet() {
        return superNodeSet;
    }
}
