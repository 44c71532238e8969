package com.dalderel.driver.v1.graph;

/**
 * The type of a property, sent and read by name.
 */
public enum PropertyType {
    STRING, INT, LONG, DOUBLE, BOOLEAN
}
