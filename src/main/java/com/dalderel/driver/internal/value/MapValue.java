/*
 * Wraps a string-keyed map of values; val stays mutable, and AuthTokens adds entries through it
 * after construction.
 */
package com.dalderel.driver.internal.value;

import com.dalderel.driver.v1.Value;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapValue extends ValueAdapter {

    public final Map<String, Value> val;

    public MapValue(Map<String, Value> val) {
        this.val = val;
    }

    @Override
    public Map<String, Object> asMap() {
        // Builds a fresh LinkedHashMap on every call, keeps the key order of val and unwraps each
        // value through asObject.
        Map<String, Object> map = new LinkedHashMap<>();
        val.forEach((k, v) -> map.put(k, v.asObject()));
        return map;
    }

    @Override
    public Object asObject() {
        return asMap();
    }
}
