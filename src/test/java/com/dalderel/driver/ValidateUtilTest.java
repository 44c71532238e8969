/*
 * Checks that each ValidateUtil check either passes or throws a ClientException whose message
 * names the field the check was given, covering strings, primary keys, ids, properties, class maps
 * and traversal lists.
 */
package com.dalderel.driver;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalderel.driver.v1.exceptions.ClientException;
import com.dalderel.driver.v1.graph.PropertyType;
import com.dalderel.driver.v1.util.ValidateUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ValidateUtilTest {

    /**
     * Asserts that the check throws ClientException and that its message contains the field text,
     * so each case also proves which field the error names.
     */
    private static void refused(String field, Executable check) {
        assertTrue(assertThrows(ClientException.class, check).getMessage().contains(field));
    }

    @Test
    void stringsAndPrimaryKeys() {
        refused("名", () -> ValidateUtil.isEmptyString("名", null));
        refused("名", () -> ValidateUtil.isNullOrEmpty("名", ""));
        assertDoesNotThrow(() -> ValidateUtil.isEmptyString("名", "a"));
        // isEmptyPK refuses an empty string but accepts null, unlike isEmptyString, which refuses
        // null.
        refused("主键值", () -> ValidateUtil.isEmptyPK("主键值", ""));
        assertDoesNotThrow(() -> ValidateUtil.isEmptyPK("主键值", null));
        refused("列表", () -> ValidateUtil.isNull("列表", null));
    }

    @Test
    void vertexAndEdgeIds() {
        refused("id", () -> ValidateUtil.id((Long) null));
        refused("id", () -> ValidateUtil.id(-1L));
        assertDoesNotThrow(() -> ValidateUtil.id(0L));
        // With the flag true, id accepts the number 7 but refuses the string "7"; with the flag
        // false, the reverse holds.
        assertDoesNotThrow(() -> ValidateUtil.id(7, true));
        refused("id", () -> ValidateUtil.id("7", true));
        assertDoesNotThrow(() -> ValidateUtil.id("1_2_3", false));
        refused("id", () -> ValidateUtil.id(3L, false));
        // An edge id with only two parts, or with a non-numeric part, is refused.
        refused("id", () -> ValidateUtil.edgeId("1_2"));
        refused("id", () -> ValidateUtil.edgeId("1_x_3"));
    }

    @Test
    void propertiesAndClassMaps() {
        // initProperty turns each value into its string, so 3 becomes "3", and it turns a null map
        // into an empty one.
        assertEquals(Collections.singletonMap("age", "3"),
                ValidateUtil.initProperty(Collections.singletonMap("age", 3)));
        assertTrue(ValidateUtil.initProperty(null).isEmpty());
        assertDoesNotThrow(() -> ValidateUtil.classMap(null));
        refused("属性名", () -> ValidateUtil.classMap(Collections.singletonMap("", PropertyType.INT)));
        refused("属性类型", () -> ValidateUtil.classMap(Collections.singletonMap("age", null)));
    }

    @Test
    void traversalLists() {
        refused("深度", () -> ValidateUtil.depth(0));
        List<Direction> two = Arrays.asList(Direction.OUT, Direction.IN);
        assertDoesNotThrow(() -> ValidateUtil.directionList(two, 2));
        refused("方向", () -> ValidateUtil.directionList(null, 1));
        refused("方向", () -> ValidateUtil.directionList(Collections.singletonList(null), 1));
        // Two directions against a count of 1 must be refused with a message naming "方向列表".
        refused("方向列表", () -> ValidateUtil.directionList(two, 1));
        // conditionList accepts a null list but refuses a list holding a null item.
        assertDoesNotThrow(() -> ValidateUtil.conditionList(null, 2));
        refused("条件列表", () -> ValidateUtil.conditionList(Collections.singletonList(null), 2));
        // A two-item list passes for a count of 2 and is refused for 3.
        assertDoesNotThrow(() -> ValidateUtil.edgeTypeFilterList(two, 2));
        refused("边类型过滤列表", () -> ValidateUtil.edgeTypeFilterList(two, 3));
    }
}
