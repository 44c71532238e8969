package com.dalderel.driver;

/**
 * Which edges of a vertex a traversal follows; sent by name.
 */
public enum Direction {
    OUT, IN, BOTH
}
