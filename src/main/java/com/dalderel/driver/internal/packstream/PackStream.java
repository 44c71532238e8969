/*
 * Turns Value trees into Bolt v1 message bytes and back. writeMessage packs a message as a struct
 * header, its signature and each field through pack, then splits the bytes into length-prefixed
 * chunks ending in a zero-length chunk. readMessage joins the chunks again and unpacks the fields
 * through unpack. pack and unpack recurse through lists, maps and structs and use the smallest
 * header that holds each size, and nested structs with the node or relationship signature map to
 * NodeValue and RelationshipValue.
 */
package com.dalderel.driver.internal.packstream;

import com.dalderel.driver.internal.value.BooleanValue;
import com.dalderel.driver.internal.value.FloatValue;
import com.dalderel.driver.internal.value.IntegerValue;
import com.dalderel.driver.internal.value.ListValue;
import com.dalderel.driver.internal.value.MapValue;
import com.dalderel.driver.internal.value.NodeValue;
import com.dalderel.driver.internal.value.NullValue;
import com.dalderel.driver.internal.value.RelationshipValue;
import com.dalderel.driver.internal.value.StringValue;
import com.dalderel.driver.v1.Value;
import com.dalderel.driver.v1.types.Node;
import com.dalderel.driver.v1.types.Relationship;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bolt v1 messages: PackStream values inside structures, split into chunks. Both the driver and
 * the stand-in server read and write with this class.
 */
public final class PackStream {

    /**
     * Signature bytes of the node and relationship structs, used by pack when writing and by
     * unpackStruct when reading.
     */
    public static final byte NODE = 0x4E;
    public static final byte RELATIONSHIP = 0x52;

    private PackStream() {
    }

    /**
     * One message: its signature byte and its fields.
     */
    public static final class Message {
        /**
         * The top-level struct's signature, such as RUN or RECORD, and its fields in wire order.
         */
        public final int signature;
        public final List<Value> fields;

        public Message(int signature, List<Value> fields) {
            this.signature = signature;
            this.fields = fields;
        }
    }

    public static void writeMessage(OutputStream out, int signature, Value... fields)
            throws IOException {
        // The whole body is built in memory first, so the chunk lengths are known before anything
        // reaches the stream.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // The tiny struct marker keeps the field count in its low four bits, so a message must
        // have fewer than 16 fields.
        data.writeByte(0xB0 | fields.length);
        data.writeByte(signature);
        for (Value field : fields) {
            pack(data, field);
        }
        byte[] body = bytes.toByteArray();
        DataOutputStream chunks = new DataOutputStream(out);
        // Chunks hold at most 0xFFFF bytes each; a 70000-byte body goes out as chunks of 65535 and
        // 4465 bytes.
        for (int offset = 0; offset < body.length; offset += 0xFFFF) {
            int length = Math.min(0xFFFF, body.length - offset);
            chunks.writeShort(length);
            chunks.write(body, offset, length);
        }
        // The zero-length chunk marks the end of the message, and the flush sends it at once so
        // the peer can reply.
        chunks.writeShort(0);
        chunks.flush();
    }

    public static Message readMessage(InputStream in) throws IOException {
        DataInputStream chunks = new DataInputStream(in);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int length;
        // Lengths are read unsigned, so 0xFFFF means 65535 bytes, matching what writeShort wrote.
        while ((length = chunks.readUnsignedShort()) != 0) {
            byte[] chunk = new byte[length];
            chunks.readFully(chunk);
            bytes.write(chunk);
        }
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // Only the low nibble is kept as the field count, which takes the top-level struct to use
        // the tiny marker; an empty body throws EOFException here.
        int size = data.readUnsignedByte() & 0x0F;
        int signature = data.readUnsignedByte();
        List<Value> fields = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            fields.add(unpack(data));
        }
        return new Message(signature, fields);
    }

    public static void pack(DataOutputStream out, Value value) throws IOException {
        Object o = value.asObject();
        // Null is checked first and booleans by their Java type, and every later branch is chosen
        // by the value's class.
        if (o == null) {
            out.writeByte(0xC0);
        } else if (o instanceof Boolean) {
            out.writeByte((Boolean) o ? 0xC3 : 0xC2);
        } else if (value instanceof IntegerValue) {
            packInteger(out, (Long) o);
        } else if (value instanceof FloatValue) {
            out.writeByte(0xC1);
            out.writeDouble((Double) o);
        } else if (value instanceof StringValue) {
            byte[] utf8 = ((String) o).getBytes(StandardCharsets.UTF_8);
            // The header counts UTF-8 bytes, not characters, so "é" gets size 2.
            packHeader(out, utf8.length, 0x80, 0xD0);
            out.write(utf8);
        } else if (value instanceof ListValue) {
            List<Value> list = ((ListValue) value).val;
            packHeader(out, list.size(), 0x90, 0xD4);
            for (Value item : list) {
                pack(out, item);
            }
        } else if (value instanceof MapValue) {
            packMap(out, ((MapValue) value).val);
        } else if (value instanceof NodeValue) {
            // A node is written as a three-field struct: id, a one-item list holding its type as
            // the only label, and its properties.
            Node node = value.asNode();
            out.writeByte(0xB3);
            out.writeByte(NODE);
            packInteger(out, (Long) node.id());
            pack(out, new ListValue(Collections.singletonList(new StringValue(node.type()))));
            packMap(out, node.properties());
        } else {
            // Any kind not matched above lands here, and asRelationship then throws
            // ClientException from ValueAdapter unless the value really is a relationship.
            Relationship rel = value.asRelationship();
            // A relationship is a five-field struct: string id, start node id, end node id, type
            // and properties.
            out.writeByte(0xB5);
            out.writeByte(RELATIONSHIP);
            pack(out, new StringValue((String) rel.id()));
            packInteger(out, rel.startNodeId());
            packInteger(out, rel.endNodeId());
            pack(out, new StringValue(rel.type()));
            packMap(out, rel.properties());
        }
    }

    private static void packMap(DataOutputStream out, Map<String, Value> map) throws IOException {
        packHeader(out, map.size(), 0xA0, 0xD8);
        for (Map.Entry<String, Value> entry : map.entrySet()) {
            pack(out, new StringValue(entry.getKey()));
            pack(out, entry.getValue());
        }
    }

    private static void packInteger(DataOutputStream out, long v) throws IOException {
        // Values from -16 to 127 fit the marker byte itself; 100 is written as the single byte
        // 0x64 and -5 as 0xFB.
        if (v >= -16 && v <= 127) {
            out.writeByte((int) v);
        } else if (v == (byte) v) {
            out.writeByte(0xC8);
            out.writeByte((int) v);
        } else if (v == (short) v) {
            out.writeByte(0xC9);
            out.writeShort((int) v);
        } else if (v == (int) v) {
            out.writeByte(0xCA);
            out.writeInt((int) v);
        } else {
            out.writeByte(0xCB);
            out.writeLong(v);
        }
    }

    /**
     * A tiny marker holds sizes below 16; then the 8, 16 and 32 bit markers follow the given one.
     */
    private static void packHeader(DataOutputStream out, int size, int tiny, int marker8)
            throws IOException {
        // For example, a 20-byte string gets 0xD0 0x14, and a list of 300 items gets 0xD5 then
        // 0x012C.
        if (size < 16) {
            out.writeByte(tiny | size);
        } else if (size <= 0xFF) {
            out.writeByte(marker8);
            out.writeByte(size);
        } else if (size <= 0xFFFF) {
            out.writeByte(marker8 + 1);
            out.writeShort(size);
        } else {
            out.writeByte(marker8 + 2);
            out.writeInt(size);
        }
    }

    public static Value unpack(DataInputStream in) throws IOException {
        // The marker's high nibble picks the kind and its low nibble carries the size for tiny
        // strings, lists, maps and structs.
        int marker = in.readUnsignedByte();
        int high = marker & 0xF0;
        int low = marker & 0x0F;
        if (marker <= 0x7F || marker >= 0xF0) {
            // The byte cast sign-extends, so markers 0xF0 to 0xFF read back as -16 to -1; for
            // example 0xFB gives -5.
            return new IntegerValue((byte) marker);
        } else if (high == 0x80) {
            return unpackString(in, low);
        } else if (high == 0x90) {
            return unpackList(in, low);
        } else if (high == 0xA0) {
            return unpackMap(in, low);
        } else if (high == 0xB0) {
            return unpackStruct(in, low);
        }
        // Markers left over after the nibble checks carry explicit sizes or fixed-width values;
        // for sized kinds, marker minus the kind's 8-bit marker gives the width index that
        // readSize takes.
        switch (marker) {
            case 0xC0:
                return NullValue.NULL;
            case 0xC1:
                return new FloatValue(in.readDouble());
            case 0xC2:
                return new BooleanValue(false);
            case 0xC3:
                return new BooleanValue(true);
            case 0xC8:
                return new IntegerValue(in.readByte());
            case 0xC9:
                return new IntegerValue(in.readShort());
            case 0xCA:
                return new IntegerValue(in.readInt());
            case 0xCB:
                return new IntegerValue(in.readLong());
            case 0xD0:
            case 0xD1:
            case 0xD2:
                return unpackString(in, readSize(in, marker - 0xD0));
            case 0xD4:
            case 0xD5:
            case 0xD6:
                return unpackList(in, readSize(in, marker - 0xD4));
            case 0xD8:
            case 0xD9:
            case 0xDA:
                return unpackMap(in, readSize(in, marker - 0xD8));
            default:
                throw new IOException("Unknown PackStream marker " + Integer.toHexString(marker));
        }
    }

    private static int readSize(DataInputStream in, int width) throws IOException {
        // Width 0 reads one unsigned byte, 1 an unsigned short and 2 a signed int.
        return width == 0 ? in.readUnsignedByte() : width == 1 ? in.readUnsignedShort() : in.readInt();
    }

    private static StringValue unpackString(DataInputStream in, int size) throws IOException {
        byte[] utf8 = new byte[size];
        in.readFully(utf8);
        return new StringValue(new String(utf8, StandardCharsets.UTF_8));
    }

    private static ListValue unpackList(DataInputStream in, int size) throws IOException {
        List<Value> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            list.add(unpack(in));
        }
        return new ListValue(list);
    }

    private static MapValue unpackMap(DataInputStream in, int size) throws IOException {
        Map<String, Value> map = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            // Java evaluates arguments left to right, so the key is read before its value. Keys
            // must be strings, or asString throws ClientException. A repeated key keeps its first
            // position and takes the later value.
            map.put(unpack(in).asString(), unpack(in));
        }
        return new MapValue(map);
    }

    private static Value unpackStruct(DataInputStream in, int size) throws IOException {
        // Nested structs carry their own signature byte, and only the node and relationship
        // signatures get typed values.
        int signature = in.readUnsignedByte();
        Value[] fields = new Value[size];
        for (int i = 0; i < size; i++) {
            fields[i] = unpack(in);
        }
        if (signature == NODE) {
            List<Value> labels = ((ListValue) fields[1]).val;
            // Only the first label becomes the node's type, any further labels are dropped, and a
            // node with no labels gets a null type.
            String type = labels.isEmpty() ? null : labels.get(0).asString();
            return new NodeValue(new Node(fields[0].asLong(), type, ((MapValue) fields[2]).val));
        } else if (signature == RELATIONSHIP) {
            return new RelationshipValue(new Relationship(fields[0].asString(), fields[1].asLong(),
                    fields[2].asLong(), fields[3].asString(), ((MapValue) fields[4]).val));
        }
        // A struct with any other signature comes back as a plain list of its fields, without the
        // signature.
        return new ListValue(Arrays.asList(fields));
    }
}
