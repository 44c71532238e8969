/*
 * Wraps a list of values; PackStream and Connection read the public val directly to walk the
 * items.
 */
package com.dalderel.driver.internal.value;

import com.dalderel.driver.v1.Value;

import java.util.List;
import java.util.stream.Collectors;

public class ListValue extends ValueAdapter {

    public final List<Value> val;

    public ListValue(List<Value> val) {
        this.val = val;
    }

    public Value get(int index) {
        return val.get(index);
    }

    public int size() {
        return val.size();
    }

    @Override
    public Object asObject() {
        // Each call builds a new list with every item unwrapped recursively, so nested values come
        // out as plain Java objects.
        return val.stream().map(Value::asObject).collect(Collectors.toList());
    }
}
