package com.dalderel.driver.v1.graph;

import java.util.List;

/**
 * The error message of each item that a batch delete could not delete.
 */
public class DeleteResultInfo {

    private List<String> exceptions;

    public DeleteResultInfo(List<String> exceptions) {
        this.exceptions = exceptions;
    }

    public List<String> getExceptions() {
        return exceptions;
    }
}
