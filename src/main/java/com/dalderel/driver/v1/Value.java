package com.dalderel.driver.v1;

import com.dalderel.driver.v1.types.Node;
import com.dalderel.driver.v1.types.Relationship;

import java.util.Map;

/**
 * One value of a record or a parameter. Reading it as another kind throws ClientException.
 */
public interface Value {

    boolean isNull();

    Node asNode();

    Relationship asRelationship();

    long asLong();

    int asInt();

    String asString();

    boolean asBoolean();

    /**
     * The value as plain Java: maps, lists, strings, longs, doubles, booleans, nodes and
     * relationships.
     */
    Object asObject();

    Map<String, Object> asMap();
}
