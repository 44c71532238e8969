/*
 * Wraps a Node from a node struct; asNode and asObject both return that same Node.
 */
package com.dalderel.driver.internal.value;

import com.dalderel.driver.v1.types.Node;

public class NodeValue extends ValueAdapter {

    private final Node val;

    public NodeValue(Node val) {
        this.val = val;
    }

    @Override
    public Node asNode() {
        return val;
    }

    @Override
    public Object asObject() {
        return val;
    }
}
