package com.dalderel.driver.v1.graph;

import com.dalderel.driver.Vertex;

import java.util.List;

/**
 * What a batch call gave: the vertexes it answered, and the error message of each item that failed.
 */
public class GetVertexResultInfo {

    private List<Vertex> vertexes;
    private List<String> exceptions;

    public GetVertexResultInfo(List<Vertex> vertexes, List<String> exceptions) {
        this.vertexes = vertexes;
        this.exceptions = exceptions;
    }

    public List<Vertex> getVertexes() {
        return vertexes;
    }

    public List<String> getExceptions() {
        return exceptions;
    }
}
