package com.dalderel.driver.v1;

import java.util.List;

/**
 * One row of a result: its fields in order.
 */
public class Record {

    private final List<Value> fields;

    public Record(List<Value> fields) {
        this.fields = fields;
    }

    public Value get(int index) {
        return fields.get(index);
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
