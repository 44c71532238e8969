package com.dalderel.driver.v1.graph.query;

/**
 * The degree of a vertex, read from the JSON that getDegree answers.
 */
public class EdgeDegreeInfo {

    private long inDegree;
    private long outDegree;

    public long getInDegree() {
        return inDegree;
    }

    public long getOutDegree() {
        return outDegree;
    }
}
