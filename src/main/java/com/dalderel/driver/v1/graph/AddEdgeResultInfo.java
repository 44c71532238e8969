package com.dalderel.driver.v1.graph;

import com.dalderel.driver.Edge;

import java.util.List;

/**
 * What a batch call gave: the edges it answered, and the error message of each item that failed.
 */
public class AddEdgeResultInfo {

    private List<Edge> edges;
    private List<String> exceptions;

    public AddEdgeResultInfo(List<Edge> edges, List<String> exceptions) {
        this.edges = edges;
        this.exceptions = exceptions;
    }

    public List<Edge> getEdges() {
        return edges;
    }

    public List<String> getExceptions() {
        return exceptions;
    }
}
