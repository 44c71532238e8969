package com.dalderel.driver.v1;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The records of one run, read in full before the run returned.
 */
public class StatementResult implements Iterator<Record> {

    private final Iterator<Record> records;

    public StatementResult(List<Record> records) {
        this.records = records.iterator();
    }

    @Override
    public boolean hasNext() {
        return records.hasNext();
    }

    @Override
    public Record next() {
        return records.next();
    }

    /**
     * The records not yet read.
     */
    public List<Record> list() {
        List<Record> rest = new ArrayList<>();
        records.forEachRemaining(rest::add);
        return rest;
    }
}
