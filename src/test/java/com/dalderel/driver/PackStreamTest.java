/*
 * Encodes values into memory with PackStream.writeMessage, checks the marker byte chosen for each
 * one, and decodes them with readMessage to compare with the input. The cases sit on each size
 * threshold where integers, strings, lists and maps switch to a wider form, plus node and
 * relationship structures.
 */
package com.dalderel.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalderel.driver.internal.packstream.PackStream;
import com.dalderel.driver.internal.packstream.PackStream.Message;
import com.dalderel.driver.internal.value.NodeValue;
import com.dalderel.driver.internal.value.RelationshipValue;
import com.dalderel.driver.v1.Value;
import com.dalderel.driver.v1.Values;
import com.dalderel.driver.v1.types.Node;
import com.dalderel.driver.v1.types.Relationship;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class PackStreamTest {

    /**
     * Sends the value as the single field of a message with signature 0x71. The marker is read at
     * index 4, after the four bytes writeMessage puts before the field, and & 0xFF turns the
     * signed byte into 0 to 255.
     */
    private static Value roundTrip(Value value, int expectedMarker) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PackStream.writeMessage(out, 0x71, value);
        byte[] bytes = out.toByteArray();
        assertEquals(expectedMarker, bytes[4] & 0xFF, "marker of " + value);
        Message message = PackStream.readMessage(new ByteArrayInputStream(bytes));
        assertEquals(0x71, message.signature);
        return message.fields.get(0);
    }

    @Test
    void scalarsAtEachSizeBoundary() throws IOException {
        // Pairs of value and expected marker. -16 and 127 fit in the marker byte itself, and each
        // wider integer form holds up to its signed limit, such as -128 in 0xC8 with -129 moving
        // to 0xC9. String sizes count UTF-8 bytes, so the one-character "€" has three bytes and
        // gets 0x83.
        Object[][] cases = {
            {null, 0xC0}, {true, 0xC3}, {false, 0xC2}, {1.5, 0xC1},
            {-16L, 0xF0}, {127L, 0x7F}, {-17L, 0xC8}, {-128L, 0xC8}, {128L, 0xC9}, {-129L, 0xC9},
            {32767L, 0xC9}, {32768L, 0xCA}, {-2147483648L, 0xCA}, {2147483648L, 0xCB},
            {Long.MIN_VALUE, 0xCB}, {"", 0x80}, {"€", 0x83}, {"x".repeat(15), 0x8F},
            {"x".repeat(16), 0xD0}, {"x".repeat(255), 0xD0}, {"x".repeat(256), 0xD1},
            {"x".repeat(65535), 0xD1}, {"x".repeat(65536), 0xD2},
        };
        for (Object[] c : cases) {
            // Integers are given as long because they decode as Long.
            assertEquals(c[0], roundTrip(Values.value(c[0]), (Integer) c[1]).asObject());
        }
    }

    @Test
    void listsAndMapsAtEachSizeBoundary() throws IOException {
        // Each row is a size, its list marker and its map marker. 15 is the last size that fits in
        // the marker, and 16, 256 and 65536 each need the next wider size field.
        int[][] cases = {{15, 0x9F, 0xAF}, {16, 0xD4, 0xD8}, {256, 0xD5, 0xD9}, {65536, 0xD6, 0xDA}};
        for (int[] c : cases) {
            Object list = Arrays.asList(IntStream.range(0, c[0]).boxed().map(Long::valueOf).toArray());
            assertEquals(list, roundTrip(Values.value(list), c[1]).asObject());
            Map<String, Object> map = new HashMap<>();
            IntStream.range(0, c[0]).forEach(i -> map.put("k" + i, (long) i));
            assertEquals(map, roundTrip(Values.value(map), c[2]).asMap());
        }
        assertEquals(Collections.emptyList(), roundTrip(Values.value(new String[0]), 0x90).asObject());
    }

    @Test
    void nodeAndRelationshipStructures() throws IOException {
        Map<String, Value> props = Collections.singletonMap("name", Values.value("alice"));
        // 0xB3 and 0xB5 mark structures of three and five fields. These match a node's id, type
        // and properties, and a relationship's id, both endpoints, type and properties.
        Node node = roundTrip(new NodeValue(new Node(300, "person", props)), 0xB3).asNode();
        assertEquals(300L, node.id());
        assertEquals("person", node.type());
        assertEquals("alice", node.asMap().get("name"));
        Value edge = roundTrip(new RelationshipValue(new Relationship("300_2_9", 300, 2, "knows", props)), 0xB5);
        assertTrue(edge instanceof RelationshipValue);
        Relationship rel = edge.asRelationship();
        assertEquals(Arrays.asList("300_2_9", 300L, 2L, "knows", "alice"),
                Arrays.asList(rel.id(), rel.startNodeId(), rel.endNodeId(), rel.type(), rel.asMap().get("name")));
    }
}
