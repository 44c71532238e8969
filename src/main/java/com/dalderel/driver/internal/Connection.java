/*
 * Opens a socket to the URI's host, on port 7687 when the URI has none, runs the Bolt version
 * handshake and sends INIT with the auth map, then serves statements one at a time through run.
 * Each run sends RUN and PULL_ALL together, collects the RECORD messages into a list and returns
 * it once the summary arrives. Server failures become a DatabaseException carrying the server's
 * code. I/O errors mark the connection broken, close it and use the UNAVAILABLE code, and Session
 * reads isBroken to decide whether to pool the connection again.
 */
package com.dalderel.driver.internal;

import com.dalderel.driver.internal.packstream.PackStream;
import com.dalderel.driver.internal.packstream.PackStream.Message;
import com.dalderel.driver.v1.AuthToken;
import com.dalderel.driver.v1.Config;
import com.dalderel.driver.v1.Record;
import com.dalderel.driver.v1.Value;
import com.dalderel.driver.v1.Values;
import com.dalderel.driver.v1.exceptions.DatabaseException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * One Bolt v1 connection: handshake and INIT when opened, then RUN + PULL_ALL per statement.
 */
public class Connection {

    /**
     * Bolt v1 message signatures: the first four are sent by the driver, the rest are server
     * replies.
     */
    public static final int INIT = 0x01;
    public static final int ACK_FAILURE = 0x0E;
    public static final int RUN = 0x10;
    public static final int PULL_ALL = 0x3F;
    public static final int SUCCESS = 0x70;
    public static final int RECORD = 0x71;
    public static final int IGNORED = 0x7E;
    public static final int FAILURE = 0x7F;
    public static final int MAGIC = 0x6060B017;
    public static final String UNAVAILABLE = "ServiceUnavailable";

    private final Config config;
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    /**
     * Set only when an I/O error ends a run, and never cleared.
     */
    private boolean broken;

    public Connection(URI uri, AuthToken token, Config config) {
        this.config = config;
        int port = uri.getPort() == -1 ? 7687 : uri.getPort();
        try {
            socket = new Socket();
            // Clamps the long timeout into int range for Socket.connect, where a configured 0
            // means waiting without limit.
            socket.connect(new InetSocketAddress(uri.getHost(), port),
                    (int) Math.min(Integer.MAX_VALUE, config.connectionTimeoutMillis()));
            in = new BufferedInputStream(socket.getInputStream());
            out = new BufferedOutputStream(socket.getOutputStream());
            DataOutputStream handshake = new DataOutputStream(out);
            handshake.writeInt(MAGIC);
            // Proposes version 1 and then three empty slots: the long writes two zero ints and the
            // final int a third, and the server answers with the single version it picked.
            handshake.writeInt(1);
            handshake.writeLong(0);
            handshake.writeInt(0);
            handshake.flush();
            if (new DataInputStream(in).readInt() != 1) {
                throw new IOException("the server takes no Bolt version that the driver speaks");
            }
            PackStream.writeMessage(out, INIT, Values.value("dalderel-driver/1.0"), token.toMap());
            Message reply = PackStream.readMessage(in);
            // Rejected credentials come back as FAILURE, so the socket is closed and the server's
            // code is thrown; that exception is not an IOException and passes the catch below.
            if (reply.signature == FAILURE) {
                socket.close();
                throw failure(reply);
            }
        } catch (IOException e) {
            throw new DatabaseException(UNAVAILABLE, "Unable to connect to " + uri + ": " + e.getMessage());
        }
    }

    public List<Record> run(String statement, Value parameters) {
        config.logging().log(Level.FINE, "RUN " + statement + " " + parameters);
        try {
            PackStream.writeMessage(out, RUN, Values.value(statement), parameters);
            // Both messages go out before any reply is read, so replies come in the same order:
            // RUN's first, then PULL_ALL's records and summary.
            PackStream.writeMessage(out, PULL_ALL);
            Message reply = PackStream.readMessage(in);
            if (reply.signature == FAILURE) {
                // After a FAILURE the server ignores PULL_ALL; its reply is consumed, then
                // ACK_FAILURE and its reply return the connection to a state where it can run
                // again.
                PackStream.readMessage(in);
                PackStream.writeMessage(out, ACK_FAILURE);
                PackStream.readMessage(in);
                throw failure(reply);
            }
            List<Record> records = new ArrayList<>();
            // Each RECORD carries one list field holding the row's values, and the first message
            // that is not a RECORD, the PULL_ALL summary, ends the loop.
            while ((reply = PackStream.readMessage(in)).signature == RECORD) {
                records.add(new Record(((com.dalderel.driver.internal.value.ListValue) reply.fields.get(0)).val));
            }
            return records;
        } catch (IOException e) {
            broken = true;
            close();
            throw new DatabaseException(UNAVAILABLE, "Connection lost: " + e.getMessage());
        }
    }

    private static DatabaseException failure(Message reply) {
        // Missing code or message keys become the text "null" through String.valueOf.
        Value metadata = reply.fields.get(0);
        return new DatabaseException(String.valueOf(metadata.asMap().get("code")),
                String.valueOf(metadata.asMap().get("message")));
    }

    public boolean isBroken() {
        return broken;
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
