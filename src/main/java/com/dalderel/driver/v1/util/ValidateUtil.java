/*
 * Static argument checks that return nothing and throw a ClientException at the first bad input.
 * initProperty differs: it turns a property map into a map of strings.
 */
package com.dalderel.driver.v1.util;

import com.dalderel.driver.Direction;
import com.dalderel.driver.v1.exceptions.ClientException;
import com.dalderel.driver.v1.graph.PropertyType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Checks that GsGraph makes before it sends; each refusal is a ClientException naming the field.
 */
public final class ValidateUtil {

    /**
     * matches() needs the whole string to fit, so 12_7_0 passes while 12_7, 12_7_0_1 and -1_2_0
     * fail.
     */
    private static final Pattern EDGE_ID = Pattern.compile("\\d+_\\d+_\\d+");

    private ValidateUtil() {
    }

    public static void isEmptyString(String name, String s) {
        if (s == null || s.isEmpty()) {
            throw new ClientException(name + "不能为空");
        }
    }

    public static void isNullOrEmpty(String name, String s) {
        isEmptyString(name, s);
    }

    /**
     * A vertex may be added without a primary key, so null passes and only "" is refused.
     */
    public static void isEmptyPK(String name, String s) {
        if (s != null && s.isEmpty()) {
            throw new ClientException(name + "不能为空字符串");
        }
    }

    public static void isNull(String name, Object o) {
        if (o == null) {
            throw new ClientException(name + "不能为空");
        }
    }

    public static void id(Long id) {
        // Zero passes; only null and negative ids are refused.
        if (id == null || id < 0) {
            throw new ClientException("id不合法: " + id);
        }
    }

    public static void id(Object id, boolean isVertex) {
        if (!isVertex) {
            // Any edge id that is not a String becomes null here, and edgeId then refuses it.
            edgeId(id instanceof String ? (String) id : null);
        } else if (id instanceof Long || id instanceof Integer || id instanceof Short || id instanceof Byte) {
            id(((Number) id).longValue());
        } else {
            throw new ClientException("点id不合法: " + id);
        }
    }

    /**
     * An edge id is fromId_toId_n.
     */
    public static void edgeId(String edgeId) {
        if (edgeId == null || !EDGE_ID.matcher(edgeId).matches()) {
            throw new ClientException("边id不合法: " + edgeId);
        }
    }

    public static Map<String, String> initProperty(Map<String, Object> property) {
        Map<String, String> v = new HashMap<>();
        if (property != null) {
            // String.valueOf turns each value into text, so 5 becomes "5" and a null value becomes
            // "null". A null map yields an empty map.
            property.forEach((key, value) -> v.put(key, String.valueOf(value)));
        }
        return v;
    }

    public static void classMap(Map<String, PropertyType> classMap) {
        if (classMap != null) {
            // A null map passes. Otherwise each entry needs a non-empty name and a non-null type,
            // and the first bad entry met throws.
            classMap.forEach((key, type) -> {
                isEmptyString("属性名", key);
                isNull("属性类型", type);
            });
        }
    }

    public static void depth(int depth) {
        if (depth < 1) {
            throw new ClientException("深度必须大于0: " + depth);
        }
    }

    public static void directionList(List<Direction> directions, int depth) {
        // The null check must come first, because forEach on a null list would throw
        // NullPointerException instead of ClientException.
        isNull("方向列表", directions);
        directions.forEach(direction -> isNull("方向", direction));
        size("方向列表", directions, depth);
    }

    public static void conditionList(List<?> conditions, int depth) {
        size("条件列表", conditions, depth);
    }

    public static void edgeTypeFilterList(List<?> filters, int depth) {
        size("边类型过滤列表", filters, depth);
    }

    private static void size(String name, List<?> list, int depth) {
        // A null list passes, so conditions and edge-type filters may be left out while directions
        // may not. With depth 2, a list of one element is refused.
        if (list != null && list.size() != depth) {
            throw new ClientException(name + "的长度必须等于深度" + depth);
        }
    }
}
