/*
 * Holds one edge id string to fetch, stored as given.
 */
package com.dalderel.driver.v1.graph;

public class GetEdgeInfo {

    private String id;

    public GetEdgeInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
