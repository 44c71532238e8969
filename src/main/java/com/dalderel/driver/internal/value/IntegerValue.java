/*
 * Wraps a long, which PackStream writes in the smallest integer form that holds it and reads back
 * from any of those forms.
 */
package com.dalderel.driver.internal.value;

import com.dalderel.driver.v1.exceptions.ClientException;

public class IntegerValue extends ValueAdapter {

    private final long val;

    public IntegerValue(long val) {
        this.val = val;
    }

    @Override
    public long asLong() {
        return val;
    }

    @Override
    public int asInt() {
        // Narrowing must not change the value: 3000000000 becomes -1294967296 as an int, so it
        // throws ClientException.
        if (val != (int) val) {
            throw new ClientException("Value " + val + " does not fit in an int");
        }
        return (int) val;
    }

    @Override
    public Object asObject() {
        return val;
    }
}
