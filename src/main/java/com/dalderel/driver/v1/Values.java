/*
 * Turns plain Java objects into driver values by testing each object's kind in a fixed order. It
 * recurses into map entries, iterable items and array elements, so nested structures become nested
 * MapValue and ListValue trees. EmptyMap is one shared empty map value.
 */
package com.dalderel.driver.v1;

import com.dalderel.driver.internal.value.BooleanValue;
import com.dalderel.driver.internal.value.FloatValue;
import com.dalderel.driver.internal.value.IntegerValue;
import com.dalderel.driver.internal.value.ListValue;
import com.dalderel.driver.internal.value.MapValue;
import com.dalderel.driver.internal.value.NodeValue;
import com.dalderel.driver.internal.value.NullValue;
import com.dalderel.driver.internal.value.RelationshipValue;
import com.dalderel.driver.internal.value.StringValue;
import com.dalderel.driver.v1.exceptions.ClientException;
import com.dalderel.driver.v1.types.Node;
import com.dalderel.driver.v1.types.Relationship;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Values {

    /**
     * Built over Collections.emptyMap(), so this one instance is immutable and can be shared by
     * every caller.
     */
    public static final MapValue EmptyMap = new MapValue(Collections.emptyMap());

    private Values() {
    }

    /**
     * Converts plain Java into a value: null, a Value as it is, booleans, integral and floating
     * numbers, text, maps (their keys as text), iterables and arrays, nodes and relationships.
     */
    public static Value value(Object o) {
        if (o == null) {
            return NullValue.NULL;
        } else if (o instanceof Value) {
            return (Value) o;
        } else if (o instanceof Boolean) {
            return new BooleanValue((Boolean) o);
        } else if (o instanceof Float || o instanceof Double) {
            return new FloatValue(((Number) o).doubleValue());
        } else if (o instanceof Number) {
            return new IntegerValue(((Number) o).longValue());
        } else if (o instanceof CharSequence || o instanceof Character || o instanceof Enum) {
            return new StringValue(o.toString());
        } else if (o instanceof Map) {
            Map<String, Value> map = new HashMap<>();
            ((Map<?, ?>) o).forEach((k, v) -> map.put(String.valueOf(k), value(v)));
            return new MapValue(map);
        } else if (o instanceof Iterable) {
            List<Value> list = new ArrayList<>();
            ((Iterable<?>) o).forEach(item -> list.add(value(item)));
            return new ListValue(list);
        } else if (o.getClass().isArray()) {
            List<Value> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(o); i++) {
                list.add(value(Array.get(o, i)));
            }
            return new ListValue(list);
        } else if (o instanceof Node) {
            return new NodeValue((Node) o);
        } else if (o instanceof Relationship) {
            return new RelationshipValue((Relationship) o);
        }
        throw new ClientException("Unable to convert " + o.getClass().getName() + " to a value");
    }
}
