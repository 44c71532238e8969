/*
 * Wraps a Relationship read from or written as the five-field relationship struct; asRelationship
 * and asObject both return it.
 */
package com.dalderel.driver.internal.value;

import com.dalderel.driver.v1.types.Relationship;

public class RelationshipValue extends ValueAdapter {

    private final Relationship val;

    public RelationshipValue(Relationship val) {
        this.val = val;
    }

    @Override
    public Relationship asRelationship() {
        return val;
    }

    @Override
    public Object asObject() {
        return val;
    }
}
