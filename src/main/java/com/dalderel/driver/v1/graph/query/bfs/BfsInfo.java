package com.dalderel.driver.v1.graph.query.bfs;

/**
 * A running BFS as listBfs lists it.
 */
public class BfsInfo {

    private String bfsId;
    private long startId;
    private int depth;

    public String getBfsId() {
        return bfsId;
    }

    public long getStartId() {
        return startId;
    }

    public int getDepth() {
        return depth;
    }
}
