/*
 * Gives every value kind a default that answers false to isNull and throws ClientException for
 * each typed reading. Each subclass overrides only the readings its data supports, so reading a
 * value as the wrong kind fails with a message naming both kinds. toString goes through asObject.
 */
package com.dalderel.driver.internal.value;

import com.dalderel.driver.v1.Value;
import com.dalderel.driver.v1.exceptions.ClientException;
import com.dalderel.driver.v1.types.Node;
import com.dalderel.driver.v1.types.Relationship;

import java.util.Map;

/**
 * Base of every value kind: each reading that a kind does not support refuses.
 */
public abstract class ValueAdapter implements Value {

    /**
     * Uses the runtime class name, so asking a StringValue for a long reads "Cannot read
     * StringValue as long".
     */
    private ClientException refuse(String kind) {
        return new ClientException("Cannot read " + getClass().getSimpleName() + " as " + kind);
    }

    @Override
    public boolean isNull() {
        return false;
    }

    @Override
    public Node asNode() {
        throw refuse("node");
    }

    @Override
    public Relationship asRelationship() {
        throw refuse("relationship");
    }

    @Override
    public long asLong() {
        throw refuse("long");
    }

    @Override
    public int asInt() {
        throw refuse("int");
    }

    @Override
    public String asString() {
        throw refuse("string");
    }

    @Override
    public boolean asBoolean() {
        throw refuse("boolean");
    }

    @Override
    public Map<String, Object> asMap() {
        throw refuse("map");
    }

    @Override
    public String toString() {
        // Goes through asObject, so a null value prints as "null" and a list prints its unwrapped
        // items.
        return String.valueOf(asObject());
    }
}
