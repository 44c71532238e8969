/*
 * Holds one running statement's task id, Cypher text and start time, set once in the constructor
 * and read through getters.
 */
package com.dalderel.driver.v1;

/**
 * A running Cypher statement as getCypherMetrics lists it.
 */
public class CypherQuery {

    private int taskId;
    private String cypher;
    /**
     * Passed through as given, with no conversion.
     */
    private long startTime;

    public CypherQuery(int taskId, String cypher, long startTime) {
        this.taskId = taskId;
        this.cypher = cypher;
        this.startTime = startTime;
    }

    public int getTaskId() {
        return taskId;
    }

    public String getCypher() {
        return cypher;
    }

    public long getStartTime() {
        return startTime;
    }
}
