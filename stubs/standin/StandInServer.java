/*
 * Opens one GraphStore per graph name, a Bolt listener on a daemon thread and an AuthRest HTTP
 * server, and serves each accepted socket on its own daemon thread. After the handshake, INIT
 * checks credentials with users and closes the connection on refusal. RUN is refused before a
 * successful INIT, and after any failure until ACK_FAILURE. A statement reads graph->method:
 * ~void->getGraphs lists the graph names sorted, and any other statement goes to that graph's
 * call. Refusals go out as FAILURE carrying the StandInException code, or the simple class name of
 * any other runtime error.
 */
package standin;

import com.dalderel.driver.internal.Connection;
import com.dalderel.driver.internal.packstream.PackStream;
import com.dalderel.driver.internal.packstream.PackStream.Message;
import com.dalderel.driver.internal.value.ListValue;
import com.dalderel.driver.internal.value.MapValue;
import com.dalderel.driver.v1.Value;
import com.dalderel.driver.v1.Values;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the graph database server: speaks Bolt v1 for the driver and serves the auth REST
 * API, keeping each graph in its own embedded Neo4j database. Arguments: Bolt port (7687), HTTP
 * port (7474), graph names (demo); port 0 takes a free one.
 */
public class StandInServer {

    public final Users users = new Users();
    private final Map<String, GraphStore> graphs = new ConcurrentHashMap<>();
    private final ServerSocket bolt;
    private final AuthRest rest;

    public StandInServer(int boltPort, int httpPort, String... graphNames) throws IOException {
        for (String graph : graphNames) {
            graphs.put(graph, new GraphStore(this, graph));
        }
        bolt = new ServerSocket(boltPort);
        rest = new AuthRest(this, httpPort);
        Thread accept = new Thread(this::accept, "stand-in-bolt");
        accept.setDaemon(true);
        accept.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int boltPort = args.length > 0 ? Integer.parseInt(args[0]) : 7687;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 7474;
        String[] graphNames = args.length > 2
                ? java.util.Arrays.copyOfRange(args, 2, args.length) : new String[]{"demo"};
        StandInServer server = new StandInServer(boltPort, httpPort, graphNames);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("stand-in server: bolt://localhost:" + server.boltPort()
                + " http://localhost:" + server.httpPort() + " graphs " + server.graphNames());
        Thread.currentThread().join();
    }

    public int boltPort() {
        return bolt.getLocalPort();
    }

    public int httpPort() {
        return rest.port();
    }

    public Collection<String> graphNames() {
        return Collections.unmodifiableSet(new TreeMap<>(graphs).keySet());
    }

    public GraphStore graph(String name) {
        GraphStore graph = graphs.get(name);
        if (graph == null) {
            throw new StandInException("NO_GRAPH", "The database was not created: " + name);
        }
        return graph;
    }

    /**
     * Removes the graph and its database; ~void->getGraphs no longer lists it.
     */
    public void deleteGraph(String name) {
        GraphStore graph = graphs.remove(name);
        if (graph == null) {
            throw new StandInException("NO_GRAPH", "The database was not created: " + name);
        }
        graph.close();
    }

    public void stop() {
        try {
            bolt.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        rest.stop();
        graphs.keySet().forEach(name -> graphs.remove(name).close());
    }

    private void accept() {
        while (!bolt.isClosed()) {
            try {
                Socket socket = bolt.accept();
                Thread connection = new Thread(() -> serve(socket), "stand-in-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            DataInputStream handshake = new DataInputStream(in);
            boolean bolt1 = handshake.readInt() == Connection.MAGIC & handshake.readInt() == 1;
            handshake.skipBytes(12);
            new DataOutputStream(out).writeInt(bolt1 ? 1 : 0);
            out.flush();
            if (!bolt1) {
                return;
            }
            boolean authenticated = false;
            boolean failed = false;
            while (true) {
                Message message = PackStream.readMessage(in);
                if (message.signature == Connection.INIT) {
                    authenticated = users.accepts(((MapValue) message.fields.get(1)).asMap());
                    if (authenticated) {
                        PackStream.writeMessage(out, Connection.SUCCESS, Values.EmptyMap);
                    } else {
                        failure(out, new StandInException("AUTH_FAILED", "The client is unauthorized"));
                        return;
                    }
                } else if (message.signature == Connection.ACK_FAILURE) {
                    failed = false;
                    PackStream.writeMessage(out, Connection.SUCCESS, Values.EmptyMap);
                } else if (message.signature == Connection.RUN) {
                    List<List<Value>> rows = null;
                    try {
                        if (failed || !authenticated) {
                            throw new StandInException("AUTH_FAILED", "No INIT before RUN");
                        }
                        rows = run(message.fields.get(0).asString(), (MapValue) message.fields.get(1));
                        PackStream.writeMessage(out, Connection.SUCCESS,
                                Values.value(Collections.singletonMap("fields", Collections.emptyList())));
                    } catch (RuntimeException e) {
                        failed = true;
                        failure(out, e);
                    }
                    // This stub reads the message after RUN without looking at it and streams
                    // every row either way, whereas a Bolt v1 server sends no RECORD messages in
                    // answer to DISCARD_ALL.
                    PackStream.readMessage(in);
                    if (rows == null) {
                        PackStream.writeMessage(out, Connection.IGNORED);
                        continue;
                    }
                    for (List<Value> row : rows) {
                        PackStream.writeMessage(out, Connection.RECORD, new ListValue(row));
                    }
                    PackStream.writeMessage(out, Connection.SUCCESS, Values.EmptyMap);
                }
            }
        } catch (IOException e) {
            // the client closed the connection
        }
    }

    private static void failure(OutputStream out, RuntimeException e) throws IOException {
        String code = e instanceof StandInException ? ((StandInException) e).code : e.getClass().getSimpleName();
        Map<String, Object> metadata = new java.util.HashMap<>();
        metadata.put("code", code);
        metadata.put("message", String.valueOf(e.getMessage()));
        PackStream.writeMessage(out, Connection.FAILURE, Values.value(metadata));
    }

    private List<List<Value>> run(String statement, MapValue parameters) {
        int arrow = statement.indexOf("->");
        if (arrow < 0) {
            throw new StandInException("BAD_STATEMENT", "Not a graph statement: " + statement);
        }
        String graph = statement.substring(0, arrow);
        String method = statement.substring(arrow + 2);
        if ("~void".equals(graph) && "getGraphs".equals(method)) {
            return GraphStore.rows(graphNames().stream().map(Values::value));
        }
        return graph(graph).call(method, parameters.val);
    }
}
