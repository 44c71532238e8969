/*
 * Wraps a StatementResult so that each step turns one record into a graph element. hasNext and
 * next delegate straight to the result.
 */
package com.dalderel.driver.v1.graph;

import com.dalderel.driver.v1.StatementResult;
import com.dalderel.driver.v1.Value;
import com.dalderel.driver.internal.value.NodeValue;

import java.util.Iterator;

/**
 * Iterates field 0 of each record: a node as a GsVertex, a relationship as a GsEdge.
 */
public class ValueIterator<T> implements Iterator<T> {

    private final StatementResult result;
    private final GsGraph graph;

    public ValueIterator(StatementResult result, GsGraph graph) {
        this.result = result;
        this.graph = graph;
    }

    @Override
    public boolean hasNext() {
        return result.hasNext();
    }

    @Override
    @SuppressWarnings("unchecked")
    public T next() {
        Value value = result.next().get(0);
        if (value instanceof NodeValue) {
            return (T) new GsVertex(value.asNode(), graph);
        }
        return (T) new GsEdge(value.asRelationship(), graph);
    }
}
