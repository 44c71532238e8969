package com.dalderel.driver;

import java.util.Map;

/**
 * An edge's id is the text fromId_toId_n.
 */
public interface Edge {

    String id();

    String type();

    long fromId();

    long toId();

    Map<String, Object> properties();
}
