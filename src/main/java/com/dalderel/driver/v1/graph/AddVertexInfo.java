/*
 * Holds one vertex to add or merge: its primary key, type and property map, stored as given with
 * no checks and read back only through getters.
 */
package com.dalderel.driver.v1.graph;

import java.util.Map;

/**
 * One vertex of addVertexes or mergeVertexes; pk may be null.
 */
public class AddVertexInfo {

    private String pk;
    private String type;
    private Map<String, Object> property;

    public AddVertexInfo(String pk, String type, Map<String, Object> property) {
        this.pk = pk;
        this.type = type;
        this.property = property;
    }

    public String getPk() {
        return pk;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getProperty() {
        return property;
    }
}
